/*
 * Wraps a LogWriter and chooses where it writes. The one-argument constructor writes under the
 * app's files directory, the two-argument one under a smartio_logs folder on external storage. The
 * name MASTER_PERM gets a fixed file opened with LogWriter's third argument true in both places;
 * other names get a fresh file internally, or a fixed backup or restore file externally, with it
 * false. Every write is skipped while writer is null, and the readers locate the file through
 * getLogPath.
 */
package app.sync;

import android.content.Context;
import android.os.Environment;

import com.zenvira.smartio.App;

import java.io.File;

import app.logging.LogWriter;

public class LogFileWriter {

    public String name;
    /**
     * Set to true only by initInternalLog for names other than MASTER_PERM.
     */
    public boolean enabled = false;
    public LogWriter writer;

    public LogFileWriter(String s)
    {
        name = s;
        initInternalLog();
    }
    public LogFileWriter(String s, boolean b)
    {
        name = s;
        initExternalLog(b);

    }

    public LogFileWriter write(String mstrMessage)
    {
        if(writer != null)
            writer.write(mstrMessage);
        // Returning this lets calls be chained; log and logDebug behave exactly like write.
        return this;
    }

    public LogFileWriter log(String message)
    {
        return write(message);
    }

    public LogFileWriter logDebug(String message)
    {
        return write(message);
    }

    /**
     * The text written to this log so far; "" when there is none.
     */
    public String getLogs()
    {
        File file = new File(getLogPath());
        if (!file.isFile())
            return "";
        try {
            // Reads the whole file into memory at once and decodes it as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public boolean hasLogs()
    {
        // File.length gives 0 for a missing file, so this is false both when the file is absent
        // and when it is empty.
        return new File(getLogPath()).length() > 0;
    }

    /**
     * Empties the log file once its text has been sent; later writes go to the same file.
     */
    public void clearLogs()
    {
        if (writer == null)
            return;
        // The path is taken before close because the old writer is then discarded; the file is
        // reopened with false, the same flag used for fresh non-MASTER_PERM files.
        File file = new File(writer.getPath());
        writer.close();
        writer = new LogWriter(file.getParent(), file.getName(), false);
    }

    public void close()
    {
        if(writer != null)
        {
            // The value close returns becomes the new writer.
            writer = writer.close();
        }
    }

    public final void initInternalLog()
    {

        Context context = App.getContext();
        File file = context.getFilesDir();
        if(!file.exists())
        {
            file.mkdir();
        }
        if(name.equals("MASTER_PERM"))
        {
            String path = file.toString();
            String name1 = name+ ".txt";

            writer = new LogWriter(file.getPath(), name1, true);
        }
        else {
            enabled = true;
            boolean created = false;
            // keep generating names until one does not exist yet
            do {
                String mPath = file + "/" + LogFileWriter.class.getName();
                // Example for name "sync": "sync_", the current millis, then the text of
                // Math.random() % 1000, which equals Math.random() since it is below 1 (a fraction
                // such as 0.42...), then ".txt".
                String mFileName = name + "_" + System.currentTimeMillis() + (Math.random() % 1000) + ".txt";
                File f = new File(mPath, mFileName);
                if (!f.exists())
                {
                    writer = new LogWriter(file.getPath(), mFileName, false);
                    created = true;
                }
            }while(!created);
        }
    }

    public final void initExternalLog(boolean isBackup)
    {
        File file = new File(Environment.getExternalStorageDirectory(),
                "smartio_logs");
        if(!file.exists()){
            file.mkdir();
        }
        if(name.equals("MASTER_PERM"))
        {
            String name1 = name+".txt";
            writer = new LogWriter(file.getPath(), name1, true );
        }else{
            // Non-MASTER_PERM external logs share one file per direction, so every new instance
            // reuses cloud_backup.txt or cloud_restore.txt.
            String name1 = isBackup?"cloud_backup.txt":"cloud_restore.txt";
            writer = new LogWriter(file.getPath(), name1, false );
        }


    }

    public String getLogPath()
    {
        // Empty when there is no writer.
        String ret = "";
        if(writer != null)
            ret = writer.getPath();
        return ret;
    }

    public boolean isLogOpen()
    {
        boolean ret = false;
        if(writer != null)
        {
            ret = writer.isOpen();
        }
        return ret;
    }
}
