package org.calnenia.ccnf.common.gui.export

import androidx.core.content.FileProvider

/**
 * Plain subclass of FileProvider without any modifications.
 */

class GenericFileProvider : FileProvider()
