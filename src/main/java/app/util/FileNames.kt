package app.util

import java.io.File

/** File-name checks for saving received files. */
object FileNames {
    /** Whether dir already holds a file or folder called name. */
    @JvmStatic
    fun exists(dir: File, name: String): Boolean = File(dir, name).exists()
}
