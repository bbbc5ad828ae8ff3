package zenvavia.com.wargakita1.model;

// One notification line: when it came, who it is about and what it says.
public class Notif {
    public int id;
    public String date;
    public Warga warga;
    public String content;

    public Notif(int id, String date, Warga warga, String content) {
        this.id = id;
        this.date = date;
        this.warga = warga;
        this.content = content;
    }
}
