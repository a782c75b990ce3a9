package mellania.riddle

import android.support.v4.content.FileProvider

/**
 * Empty subclass; all behaviour comes from the support library FileProvider.
 */
class MyFileProvider : FileProvider()
{}
