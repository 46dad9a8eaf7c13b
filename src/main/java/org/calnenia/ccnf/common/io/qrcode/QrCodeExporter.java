/*
 * Encodes a byte array as a QR symbol, renders it to an Android Bitmap and writes it out as a PNG
 * file.
 */
package org.calnenia.ccnf.common.io.qrcode;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.nayuki.qrcodegen.QrCode;
import render.QrBitmapRenderer;

public abstract class QrCodeExporter {

    public static void saveAsPng(String outputFolder, byte[] data) throws IOException {
        // encodeBinary throws if the bytes do not fit the largest symbol at HIGH error correction.
        QrCode q = QrCode.encodeBinary(data, QrCode.Ecc.HIGH);
        Bitmap img = QrBitmapRenderer.INSTANCE.toBitmap(q, 10, 2);
        writePng(img, outputFolder, "data.png");
    }

    private static void writePng(Bitmap img, String outputFolder, String filename)
            throws IOException {
        File folder = new File(outputFolder);
        // The file name is fixed, so each call overwrites the last data.png in the folder.
        File qrCodeFile = new File(folder, filename);
        // write to disk
        try (FileOutputStream out = new FileOutputStream(qrCodeFile)) {
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
