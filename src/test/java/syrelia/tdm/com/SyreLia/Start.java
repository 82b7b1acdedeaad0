package syrelia.tdm.com.SyreLia;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (README): runs the app as a phone does, taking the steps of -Dsteps (split by ';')
 * and printing the screen after each. Not a test: mvn test does not run it. Each address the
 * media player is given plays for its track's length in stubs/music-data.tsv, else a minute.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 200));
        for (String line : Files.readAllLines(Path.of("stubs/music-data.tsv"))) {
            String[] record = line.split("\t");
            if (!record[0].equals("liked") && !record[0].equals("track")) continue;
            ShadowMediaPlayer.MediaInfo track = new ShadowMediaPlayer.MediaInfo(1000 * Integer.parseInt(record[5]), 200);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music.example/radio/" + record[4]), track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.musicsite.example/radio/" + record[4]), track);
        }
        Phone phone = new Phone().launch();
        System.out.print(phone.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step.trim());
            System.out.print(phone.step(step).screen());
        }
    }
}
