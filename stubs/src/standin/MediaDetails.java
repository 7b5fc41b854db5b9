// Part of the stand-in server for the app's backend (stubs/): what a media file's own stored bytes
// tell the players' answers. An mp3's length and its ID3v2 title, artist, album, picture and
// lyrics (USLT) are read with mp3agic, an mp4's duration from its mvhd box with isoparser. A file
// without bytes (a seed file) keeps what the seed gives it: 180 s and no tags.
package standin;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

final class MediaDetails {
    /** Seconds. */
    int length = 180;
    String title = "";
    /** A file without a singer is unknown to the real-name service. */
    String singer = "";
    String album = "";
    /** The tags' picture and its MIME type; null when there is none. */
    byte[] cover;
    String coverType;
    /** The lyrics as the tags hold them; lines with times are "[mm:ss.xx]text". */
    String timeLyrics = "";

    /** Read from the file's bytes by its kind (.mp3, .mp4); what can't be read stays empty, length 0. */
    static MediaDetails of(Store.FileNode n) {
        MediaDetails d = new MediaDetails();
        if (n.data == null) {
            return d;
        }
        d.length = 0;
        String name = n.name.toLowerCase(Locale.ROOT);
        try {
            if (name.endsWith(".mp3")) {
                d.readMp3(n.data);
            } else if (name.endsWith(".mp4")) {
                try (IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(n.data)))) {
                    MovieHeaderBox h = iso.getMovieBox() == null ? null : iso.getMovieBox().getMovieHeaderBox();
                    d.length = h == null || h.getTimescale() == 0 ? 0 : (int) (h.getDuration() / h.getTimescale());
                }
            }
        } catch (Exception e) {
            // not a file of its kind: nothing more to tell
        }
        return d;
    }

    private void readMp3(byte[] data) throws Exception {
        Path file = Files.createTempFile("standin", ".mp3");
        try {
            Files.write(file, data);
            Mp3File mp3 = new Mp3File(file);
            length = (int) mp3.getLengthInSeconds();
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
            if (tag != null) {
                title = text(tag.getTitle());
                singer = text(tag.getArtist());
                album = text(tag.getAlbum());
                timeLyrics = text(tag.getLyrics());
                cover = tag.getAlbumImage();
                coverType = text(tag.getAlbumImageMimeType());
            }
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
