package app.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Environment;

import app.sync.AssetFileResolverImpl;
import app.sync.MediaFileSaver;
import app.sync.MusicAssetHelper;
import app.sync.ValueHolderImpl;

import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import streams.FileStream;

/** The receiver saves a received picture or song to its public folder and reports it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileProcessorTest {

    private final List<String> reported = Collections.synchronizedList(new ArrayList<>());

    private final SyncReporter reporter = new SyncReporter() {
        @Override
        public void reportResult(String capability, boolean success, String value, boolean isBinary) {
            reported.add(capability + ":" + success + ":" + value);
        }

        @Override
        public void reportBatchResult(String capability, boolean success, ArrayList<String> items, boolean pause, boolean last) {
        }

        @Override
        public void reportDuration(String key, int subkey, long time) {
        }
    };

    /** What the receiver does with the packets of one file: the bytes, then the info after the file's end. */
    private FileStream receive(String name, byte[] bytes) {
        FileStream stream = new FileStream(name, "");
        stream.open();
        stream.writeBytes(bytes);
        stream.finish();
        stream.writeBytes("[\"Camera\"]".getBytes());
        stream.stop();
        return stream;
    }

    private void save(String capability, FileStream stream, AssetType type, String senderPath) {
        FileProcessor processor = new FileProcessor(capability, reporter, Dispatchers.getIO(),
                new MediaFileSaver(RuntimeEnvironment.getApplication(), new AssetFileResolverImpl(), new MusicAssetHelper()),
                new ValueHolderImpl());
        processor.emit(new Asset(stream.getFilePath(), Collections.singletonList("Camera"), stream.getClientPath(), type,
                senderPath, stream.getUserName()));
        CoroutineUtilsKt.awaitBlocking(processor);
        processor.stop();
    }

    @Test(timeout = 20000)
    public void pictureLandsInThePhotosFolder() throws Exception {
        byte[] photo = {1, 2, 3, 4, 5};
        FileStream stream = receive("beach.jpg", photo);
        assertEquals("[\"Camera\"]", new String(stream.getData()));
        save("Pictures", stream, AssetType.Picture, "/DCIM/beach.jpg");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Smart_Transfer-Photos/beach.jpg");
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        assertFalse(new File(stream.getFilePath()).exists());
        assertEquals(Collections.singletonList("Pictures:true:/DCIM/beach.jpg"), reported);
    }

    @Test(timeout = 20000)
    public void movSongIsSavedAsMp3() throws Exception {
        save("Audio", receive("clip.mov", new byte[]{9}), AssetType.Music, "/Music/clip.mov");
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Smart_Transfer-Audios");
        assertEquals(Collections.singletonList("clip.mp3"), Collections.singletonList(music.list()[0]));
    }
}
