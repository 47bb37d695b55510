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
	        images = new Image[count + 1];
	        System.arraycopy(oldImages, 0, images, 0, count);
	        images[count] = img;
	    }

	    public void drawImage(Graphics g, int imgIndex, int destX, int destY)
	    {
	        g.drawImage(images[imgIndex], destX, destY, 20);
	    }

	    public void drawImageSized(Graphics g, int index, int x, int y, int rotations)
	    {
	        GameUtil.drawImageFlipped(g, images[index], x, y, rotations);
	    }

	    public void drawImageRegion(Graphics g, int index, int viewX, int viewY, int width, int height, int destAnchor, int imgAnchor)
	    {
	        GameUtil.drawImageAligned(g, images[index], viewX, viewY, width, height, destAnchor, imgAnchor);
	    }

	    public Image images[];
}
