import javax.microedition.lcdui.Image;

// pictures of the particles a defeated enemy leaves (Particle)
public final class SpriteImages {

    public static Image redImage;
    public static Image blueImage;
    // three 36x36 frames side by side
    public static Image redOutlineImage;
    public static Image blueOutlineImage;

    public static final void load() {
        // One try for all four: a failure leaves that image and the later ones null, so drawing
        // must allow for null.
        try {
            redImage = Image.createImage("/img/red.png");
            blueImage = Image.createImage("/img/blue.png");
            redOutlineImage = Image.createImage("/img/redOutline.png");
            blueOutlineImage = Image.createImage("/img/blueOutline.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
