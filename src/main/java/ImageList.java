/*
 * Holds a growing list of images addressed by insertion index and draws them by index onto a
 * Graphics, either directly or through GameUtil helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList
{
	 public ImageList()
	    {
	        initImages();
	    }

	    public int getImageWidth(int imgIndex)
	    {
	        return images[imgIndex].getWidth();
	    }

	    public int getImageHeight(int imgIndex)
	    {
	        return images[imgIndex].getHeight();
	    }

	    private void initImages()
	    {
	        images = new Image[0];
	    }

	    public void addImage(Image img)
	    {
	        int count = images.length;
	        Image oldImages[] = images;
	        // Each add copies into an array one slot longer, so a new image's index equals the
	        // count before the add.
	        images = new Image[count + 1];
	        System.arraycopy(oldImages, 0, images, 0, count);
	        images[count] = img;
	    }

	    public void drawImage(Graphics g, int imgIndex, int destX, int destY)
	    {
	        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so destX/destY is the image's top-left
	        // corner.
	        g.drawImage(images[imgIndex], destX, destY, 20);
	    }

	    public void drawImageFlipped(Graphics g, int index, int x, int y, int transform)
	    {
	        GameUtil.drawImageFlipped(g, images[index], x, y, transform);
	    }

	    public void drawImageAligned(Graphics g, int index, int boxX, int boxY, int boxWidth, int boxHeight, int transform, int align)
	    {
	        GameUtil.drawImageAligned(g, images[index], boxX, boxY, boxWidth, boxHeight, transform, align);
	    }

	    public Image images[];
}
