package zenvavia.com.wargakita1.model;

// One album of a friend's photos: its name, its cover image and how many photos it holds.
public class Friend_photos {
    public int id;
    public String name;
    public int photo;
    public int count;

    public Friend_photos(int id, String name, int photo, int count) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.count = count;
    }
}
