package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.processor.Asset;
import app.processor.AssetType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A received media file is moved from its temp file into the public folder of its kind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaFileSaverTest {

    private final MediaFileSaver saver = new MediaFileSaver(RuntimeEnvironment.getApplication(),
            new AssetFileResolverImpl(), new MusicAssetHelper());

    private File received(String text) throws Exception {
        File temp = File.createTempFile("recv", ".part");
        Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return temp;
    }

    @Test
    public void receivedAudioIsSavedUnderItsFolderAndClashesAreRenamed() throws Exception {
        File first = received("one");
        String path = saver.map(new Asset(first.getPath(), new ArrayList<>(), "Music/Rock", AssetType.Music, "t", "song.mov"));

        File audioRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Smart_Transfer-Audios");
        File expected = new File(new File(audioRoot, "Music"), "song.mp3");
        assertEquals(expected.getPath(), path);
        assertEquals("one", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
        assertFalse(first.exists());

        String second = saver.map(new Asset(received("two").getPath(), new ArrayList<>(), "Music", AssetType.Music, "t", "song.mov"));
        assertTrue(second.matches(".*/Music/song-\\d+\\.mp3"));
    }

    @Test
    public void aSenderPathOutsideTheFolderIsRefused() throws Exception {
        File temp = received("x");
        assertNull(saver.map(new Asset(temp.getPath(), new ArrayList<>(), "..", AssetType.Picture, "t", "a.jpg")));
        assertFalse(temp.exists());
    }
}
