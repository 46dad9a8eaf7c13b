package app.camera

import com.google.android.gms.common.images.Size

/** The preview and picture sizes chosen for the rear camera. */
data class CameraSizes(val cameraPreviewSize: Size, val cameraPictureSize: Size)
