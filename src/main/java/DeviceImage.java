import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Class holding device specific image functions
 *
 */
public class DeviceImage
{
    private Image image;
    private int[] pixels;
    public short width;
    public short height;
    private int clip_x;
    private int clip_y;
    
    /** Manipulation types */
    public static final int FLIP_HORIZONTAL = 0;
    
    static final int NONE = Sprite.TRANS_NONE;
    static final int ROT270 = Sprite.TRANS_ROT270;
    static final int ROT180 = Sprite.TRANS_ROT180;
    static final int ROT90 = Sprite.TRANS_ROT90;

    static final int[] ppg_frames = {
            NONE, NONE, NONE, NONE,  //0-3
            NONE, NONE, NONE, NONE,  //4-7
            NONE, NONE, NONE, //8-10

            ROT270, ROT270, ROT270, ROT270,  //11-14
            ROT270, ROT270, ROT270,  //15-17

            ROT180, ROT180, ROT180, ROT180,  //18-21
            ROT180, ROT180, ROT180, ROT180,  //22-25
            ROT180, ROT180, ROT180,  //26-28

            ROT90, ROT90, ROT90, ROT90, ROT90,  //29-33
            ROT90, ROT90,  //34-35

            NONE, NONE, NONE, NONE, //36-39
            NONE, NONE, NONE, NONE,  //40-43

            ROT270, ROT180, ROT90, ROT270, ROT180, ROT90, //44-49
            ROT270, ROT180, ROT90, ROT270, ROT180, ROT90, //50-55
            ROT270, ROT180, ROT90, ROT270, ROT180, ROT90, //56-61

            NONE, NONE, NONE, NONE, //62-65
            NONE, NONE, NONE, NONE};  //66-69

    
    static final int[] ppg_frames_manipulation = {
            0,1,2,3,4,5,6,7,8,9,9, //0-10
            2,3,4,5,6,7,8, //11-17
            0,0,1,2,3,5,6,7,8,9,9,1,2,3,4,5,6,7, //18-35
            10,11,12,13,14,15,16,17,11,11,11,12,12,12,13,13,13,14,14,14,15,15,15,16,16,16,18, //36-62
            19,20,21,22,23,24,25}; //63-69

    static final int PPG_TOTAL_FRAMES = 26;
    static DeviceImage ppg_graphics_frames[] = new DeviceImage[PPG_TOTAL_FRAMES];
    private int manipulation = 0;
    static int ppg_width=0;
    static int ppg_height=0;
    
    
    
    
    /**
     * Loads the resource with the given name, and converts it to a DeviceImage.
     *
     * @param fn File name of the resource
     */
    public DeviceImage(String fn)
    {
        if (image == null)
        {
            // Engine.getResource may return null, in which case x.length throws here, outside the
            // try, instead of being caught.
            byte[] x = Engine.getResource(fn);

            try
            {
                image = Image.createImage(x, 0, x.length);
            }
            catch (Exception e)
            {                
                return;
            }
        }
        // Any load failure returns before this point, leaving image null and width and height at
        // zero.
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    /**
     * Loads the given resource and converts it to a DeviceImage.
     *
     * @param x Resource to load
     * @param fn Unused file name of the resource
     */
    public DeviceImage(byte[] x, String fn)
    {
        // image is always null in a constructor, so this test is always true.
        if (image == null)
        {
            try         
                { image = Image.createImage(x, 0, x.length); }    
            catch (Exception e)
                { return; }
        }
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }
    
    /**
     * Creates an image with the dimensions of the given one; no pixel data is copied.
     *
     * @param img Source image
     * @param dummy Unused, used to distinguish from by ref images.
     */
    public DeviceImage(DeviceImage img, int dummy)
    {
        // Only the size is copied; image stays null, so drawing this instance needs an image
        // assigned first.
        width = img.width;
        height = img.height;
    }

    /**
     * Loads the given resource and divides it into an image with the given width
     *
     * @param fn Resource name
     * @param w Width of each image cell
     * @param h Height of each image cell
     * @param i Cell to get
     */
    public DeviceImage(String fn, int w, int h, int i)
    {
        DeviceImage x = new DeviceImage(fn);
        // Cells per row; cell i sits at column i % cpl and row i / cpl. For example, a 96 wide
        // sheet with w = 32 gives cpl = 3, so cell 4 is column 1, row 1.
        int cpl = x.width / w;

        width = (short) w;
        height = (short) h;
        int x1 = i % cpl;
        int y1 = i / cpl;

        image = Image.createImage(w, h);
        // Drawing the whole sheet shifted by the cell offset leaves only cell i inside the new w
        // by h image.
        image.getGraphics().drawImage(x.image, -(x1*w), -(y1*h), Graphics.TOP | Graphics.LEFT);
    }

    
    /**
     * Creates an image split by reference from the given image.
     *
     * @param img Main image
     * @param x Column of this cell in the main image
     * @param y Row of this cell in the main image
     * @param w Width of the new image
     * @param h Height of the new image
     */
    public DeviceImage(DeviceImage img, int x, int y, int w, int h)
    {
        width = (short) w;
        height = (short) h;
        // The pixel data is shared, not copied; clip_x and clip_y select the cell when drawing.
        image = img.image;
        // x and y are cell indices, not pixels, so the offsets are multiples of the cell size.
        clip_x = x*w;
        clip_y = y*h;
    }

    
    
    
    /**
     * Divides the image into cell_width*1 parts, yielding an unidimensional array
     * of images divided by reference.
     *
     * @param cell_width Number of cells
     * @return Unidimensional array with the divided images
     */
    public DeviceImage[] divide(int cell_width)
    {
        // The argument is a cell count, so it is turned into a cell width and one full-height row
        // is produced.
        return divide(width / cell_width, height);
    }

    /**
     * Divides the image into cells of cell_width * cell_height, yielding an unidimensional array
     * of images divided by reference.
     *
     * @param cell_width Width of each cell
     * @param cell_height Height of each cell
     * @return Unidimensional array with the divided images, row by row
     */
    public DeviceImage[] divide(int cell_width, int cell_height)
    {
        // Integer division drops any partial cell at the right or bottom edge.
        int w = width / cell_width;
        int h = height / cell_height;

        // Cells are stored row by row, so cell (i, k) ends up at index k * w + i.
        DeviceImage[] x = new DeviceImage[w * h];
        int j = 0;
        for (int k = 0 ; k < h ; k++)
        {
            for (int i = 0 ; i < w ; i++)
            {
                x[j++] = new DeviceImage(this, i, k, cell_width, cell_height);
            }
        }
        return x;
    }

    /**
     * Disregards the clipping bounds and draws the image onto the graphics
     * context.
     *
     * @param g Graphics to draw onto
     * @param x X coordinate of the image
     * @param y Y coordinate of the image
     */
    public void drawImageNoClipping(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    
    
    public static DeviceImage[] loadPPGGraphicsWithFlipping(int level)
    {
        // ppg_frames gives the transform for each of the 70 output frames, and
        // ppg_frames_manipulation gives which of the 26 loaded frames each one uses; both arrays
        // must stay the same length.
        DeviceImage d[] = new DeviceImage[ppg_frames.length];
        
        for(int i=0;i<PPG_TOTAL_FRAMES;i++)
        {
            String zstring="";
            // Indices below 10 are zero padded, so frame 7 of level 2 loads "ppg_2_07.png".
            if(i<10)
              zstring += "0";
            ppg_graphics_frames[i] = new DeviceImage("ppg_"+level+"_"+zstring+i+".png");
        }
        
        // drawImage uses this size to recognise PPG frames, so every other image with the same
        // size is also drawn through the transform path.
        ppg_width = ppg_graphics_frames[0].width;
        ppg_height = ppg_graphics_frames[0].height;
        
        Engine.debug("after loading ppg gfx");
        
        for(int i=0;i<ppg_frames.length;i++)
        {
          // The copy constructor shares the loaded image and leaves clip_x and clip_y at zero, so
          // only the transform differs between frames.
          d[i] = new DeviceImage(ppg_graphics_frames[ppg_frames_manipulation[i]]);
          d[i].manipulation = ppg_frames[i];
        }
        
        return d;
    }
    
    //constructor used to copy DeviceImages
    public DeviceImage(DeviceImage d)
    {
        image   = d.image;
        width   = d.width;
        height  = d.height;
    }
    
    
    /**
     * Draws the image onto the graphics context, clipped to the image cell
     * and the screen.
     *
     * @param g Graphics to draw onto
     * @param x X coordinate of the image
     * @param y Y coordinate of the image
     */
    public void drawImage(Graphics g, int x, int y)
    {

        //PPG frames are drawn with their transform
        if(this.width==ppg_width && this.height==ppg_height)
        {
            g.setClip(x, y, this.width, this.height);
            g.drawRegion(this.image, clip_x, clip_y, this.width, this.height, manipulation, 
                                             x, y, Graphics.LEFT | Graphics.TOP);
        }
      
        else
        {
          //skip non needed drawing
          if(x < -this.width)      
              // out of bounds left
              return;
            
          if(x > Device.WIDTH)    
              // out of range right
            return;
          
          int width  = this.width;
          int height = this.height;
          
          // The clip is cut to the right and bottom screen edges; nothing is cut at the top.
          if(x+this.width > Device.WIDTH)
            width = Device.WIDTH-x;    
          
          if(y+this.height > Device.HEIGHT)
            height = Device.HEIGHT-y;
          
          g.setClip(x, y, width, height);
          // Shifting the draw position back by the cell offset puts this cell at (x, y), and the
          // clip hides the rest of the shared sheet.
          g.drawImage(image, x-this.clip_x, y-this.clip_y, Graphics.TOP | Graphics.LEFT);
        
        }
        
        
        
    }
}
