/*
 * Moves an asset's file into a category folder under the root for its asset type, then asks the
 * media scanner to index the copy. map drives the flow through saveToDirectory, which derives the
 * folder, picks a free file name adjusted by the path policy, checks that both paths stay inside
 * their parent, copies the file and deletes the source. Any exception is printed and turned into
 * null, and rejected paths and failed copies also give null.
 */
package app.sync

import android.content.Context
import android.media.MediaScannerConnection
import app.processor.Asset
import app.processor.AssetType
import app.util.FileNames
import java.io.File
import javax.inject.Inject

class MediaFileSaver @Inject constructor(
    private val context: Context,
    private val environment: AssetFileResolver,
    private val extensionConverter: AssetPathPolicy,
) : Mapper<Asset> {


    /**
     * Null or empty paths are not scanned, and scanner errors are ignored so they never fail the
     * save.
     */
    private fun scanMedia(path: String?) {
        if (path?.isNotEmpty() == true) {
            try {
                MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun map(data: Asset): String? {
        return runCatching {
            val path = data.path
            val rawCategory = data.pathAtClient
            val assetType = data.assetType
            saveToDirectory(path, rawCategory, assetType, data.nameDefineByUser)
                .also { scanMedia(it) }
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the separator
     * suffix keeps /root/ab from counting as inside /root/a.
     */
    private fun isWithin(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath == basePath || filePath.startsWith(prefix)
    }

    private fun resolveFileName(rootDir: File, desiredFileName: String, fileType: AssetType): String {
        // A taken name gets a millisecond suffix before its extension, so photo.jpg becomes
        // photo-<millis>.jpg; the path policy may then rewrite the name.
        val calculatedName = if (!FileNames.exists(rootDir, desiredFileName)) {
            desiredFileName
        } else {
            val foundFile = File(rootDir, desiredFileName)
            "${foundFile.nameWithoutExtension}-${System.currentTimeMillis()}.${foundFile.extension}"
        }
        return if (extensionConverter.isAssetAllowed(fileType, calculatedName)) {
            extensionConverter.resolveAssetPath(calculatedName)
        } else {
            calculatedName
        }.also {
            println("Extension: $calculatedName")
            println("Extension: $it")
        }
    }

    private fun saveToDirectory(
        path: String,
        rawCategory: String,
        assetType: AssetType,
        nameDefinedByUser: String
    ): String? {
        val sourceFile = File(path)
        val assetRoot = environment.resolveAssetFile(assetType)
        // Only the part before the first slash is kept, so "Camera/2021" gives "Camera"; a slash
        // at index 0 leaves the whole string.
        val category = if (rawCategory.indexOf('/') > 0) {
            rawCategory.substring(0, rawCategory.indexOf('/'))
        } else {
            rawCategory
        }
        val targetDir = File(assetRoot, category)

        // A category that escapes the asset root rejects the save and deletes the source file.
        if (!isWithin(assetRoot, targetDir)) {
            sourceFile.delete()
            return null
        }

        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        val destinationFileName = resolveFileName(targetDir, nameDefinedByUser, assetType)
        val destinationFile = File(targetDir, destinationFileName)

        if (!isWithin(targetDir, destinationFile)) {
            sourceFile.delete()
            return null
        }

        return try {
            // copyTo does not overwrite, so an existing destination throws
            // FileAlreadyExistsException, which gets one retry under a timestamped name; any other
            // failure returns null.
            sourceFile.copyTo(destinationFile).path
        } catch (ignored: Throwable) {
            when (ignored) {
                is FileAlreadyExistsException -> {
                    val newFileName =
                        "${destinationFile.nameWithoutExtension}-${System.currentTimeMillis()}.${destinationFile.extension}"
                    val newDestinationFile = File(targetDir, newFileName)
                    try {
                        sourceFile.copyTo(newDestinationFile).path
                    } catch (ignored: Throwable) {
                        null
                    }
                }
                else -> null
            }
        }.also {
            // The source is removed only when the copy succeeded.
            if (it != null) sourceFile.delete()
        }
    }
}
