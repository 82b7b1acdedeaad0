/*
 * Holds one row of the musics table as a Music: its id, name, url and time.
 */
package classes;

public class Music {
    public int id;
    public String name;
    public String url;
    public int time;

    public Music(int id, String name, String url, int time) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.time = time;
    }
}
