/*
 * Sprite holds one game object's fixed-point position and velocity, its frame animation, and its
 * bounding-box collision tests. Animations are byte lists of frame indices, and a negative
 * terminator entry tells animate() to loop or to hold on the last frame. The static 160-slot
 * draw_layer_objects array is shared by all sprites and serves as the draw list: slots 0–79 are
 * the back layer and slots 80–159 the front layer. addObjectToLayer returns the slot it filled,
 * which the caller keeps via setDrawIndex so that killAndRemoveFromDrawLayer can clear it, and
 * drawObjectLayers paints one half per call. Rail sprites place riders using per-pixel height
 * tables. staticInit must run once before initPoly, because it rewrites the shared polygon tables
 * in place into centred fixed point.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {

    final static int ANIM_PLAYING = 0;
    /**
     * animate() returns these values, and the two negative ones also act as terminator entries
     * inside an animation's frame list.
     */
    final static int END_OF_LOOPING_ANIM = -1;
    final static int END_OF_PLAYONCE_ANIM = -2;
    /**
     * This is the size of the per-sprite animation table; anim_list is allocated with the same
     * count of 20.
     */
    final static int MAX_ANIMS = 20;

    /**
     * isAlive treats every state at or above STATE_ALIVE as living, so the numbered states are all
     * alive sub-states.
     */
    final static int STATE_DEAD = 0;
    final static int STATE_ALIVE = 1;
    final static int STATE_1 = 2;
    final static int STATE_2 = 3;
    final static int STATE_3 = 4;
    final static int STATE_4 = 5;
    final static int STATE_5 = 6;
    final static int STATE_6 = 7;
    final static int STATE_7 = 8;
    final static int STATE_8 = 9;
    final static int STATE_9 = 10;
    final static int STATE_10 = 11;
    final static int STATE_11 = 12;
    final static int STATE_12 = 13;
    final static int STATE_13 = 14;
    final static int STATE_14 = 15;
    final static int STATE_15 = 16;

    /**
     * These type ids are stored in id; drawObjectLayers, killIfOffScreenLeft and
     * setSpriteToRailPixelYpos branch on them.
     */
    final static int ID_RAIL1 = 0;
    final static int ID_RAIL2 = 1;
    final static int ID_HEART = 2;
    final static int ID_THE3 = 3;
    final static int ID_THE5 = 4;
    final static int ID_P = 5;
    final static int ID_G = 6;
    final static int ID_TREE1 = 7;
    final static int ID_TREE2 = 8;
    final static int ID_FINISHFLAG = 9;
    final static int ID_FINISHPOLE = 10;
    final static int ID_MAYOR = 11;
    final static int ID_PROFESSOR = 12;
    final static int ID_STAR = 13;
    final static int ID_ROCK = 14;
    final static int ID_WARNING_SIGN = 15;
    final static int ID_FOREGROUND_TILE1 = 16;
    final static int ID_FOREGROUND_TILE2 = 17;
    final static int ID_FOREGROUND_TILE3 = 18;
    final static int ID_PICKUP_BUNNY = 19;
    final static int ID_PICKUP_FLOWER = 20;
    final static int ID_BG_RABBIT = 21;
    final static int ID_BG_SNOWMAN = 22;
    final static int ID_SPEEDUP = 23;
    final static int ID_START_FLAG = 24;
    final static int ID_RAIL3 = 25;
    final static int ID_RAIL4 = 26;
    final static int ID_GREENGANG = 27;
    final static int ID_TEACHER = 28;
    final static int ID_FUZZY = 29;
    final static int ID_PRINCESS = 30;
    final static int ID_BANNER1 = 31;
    final static int ID_BANNER2 = 32;
    final static int ID_BALLOON = 33;
    final static int ID_THEX = 50;
    final static int ID_LIL_SPARK = 51;
    final static int ID_HEART_EXP = 52;
    final static int ID_POINTS_1 = 53;
    final static int ID_POINTS_360 = 54;
    final static int ID_DOUBLEJUMP_EXP = 55;
    final static int ID_FLASHING_SCORE = 56;
    final static int ID_LIL_SPARK2 = 57;
    final static int ID_LIL_SPARK3 = 58;
    final static int ID_OBJECTIVE_COMPLETE = 59;
    final static int ID_POLYGON = 60;
    final static int ID_SNOWFLAKE = 61;
    final static int ID_THEX2 = 62;
    final static int ID_LIL_SPARK_GREEN = 63;

    /**
     * This selects the lower (back) or upper (front) half of draw_layer_objects.
     */
    final static int BACK_LAYER = 0;
    final static int FRONT_LAYER = 1;

    /**
     * Surface height tables give one byte per pixel column measured from the rail's left edge, and
     * that byte is added to the rail's y; each table must be at least as long as the matching
     * Device RAILn_W. This one is flat.
     */
    private static final byte[] rail1_ypos_array = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
    };
    /**
     * Y grows by 1 every 2 columns, so the surface slopes downward on screen from left to right.
     */
    private static final byte[] rail2_ypos_array = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
            4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
            14, 14, 15, 15, 16, 16, 17, 17, 18, 18,
            19, 19, 20, 20, 21, 21, 22, 22, 23, 23,
            24, 24, 25, 25, 26, 26, 27, 27, 28, 28,
            29, 29, 30, 30, 31, 31
    };
    
    /**
     * Flat at 10 pixels down, then rises to 0 over the last dozen columns.
     */
    private static final byte[] rail3_ypos_array = {
            10, 10, 10, 10,10, 10, 10, 10,10, 10, //left flat
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, //left flat
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, //left flat
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, //left flat
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, //left flat
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, //left flat
            10, 10, 10, 10, 10, 9, 9, 9, 8, 7,
            6, 5,  3, 2, 0, 0

    };
    /**
     * Slopes down like rail 2, then rises again over the final columns.
     */
    private static final byte[] rail4_ypos_array = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
            4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
            14, 14, 15, 15, 16, 16, 17, 17, 18, 18,
            19, 19, 20, 20, 21, 21, 22, 22, 23,
            23, 24, 24, 25, 25, 26, 26,
            27, 27, 28, 28, 29,29, 29, 29, 31,

            29, 29, 29, 29,28, 28, 28, 27,
            27, 26, 25, 24,23, 22, 21, 21, 21
    };
    /**
     * Type id from the ID_ constants.
     */
    int id;
    /**
     * Fixed-point position; setPos converts from pixels and x2i/y2i convert back.
     */
    int x, y;
    /**
     * Fixed-point velocity, added to x and y by move().
     */
    int xv;
    int yv;
    int width;
    int height;
    /**
     * Index into frames that draw() paints, taken from the current animation list.
     */
    int curr_frame;
    int state;
    int temp;
    int half_width;
    int half_height;
    /**
     * Read position within anim_list[curr_anim].
     */
    int curr_frame_index;
    /**
     * addAnim fills these slots in order starting at 0, and clone shares the arrays rather than
     * copying them.
     */
    byte[][] anim_list = new byte[20][];
    int curr_anim;
    int num_anims;
    int anim_ticker;
    /**
     * animate() advances a frame only on every anim_speed-th call.
     */
    int anim_speed;
    /**
     * Slot this sprite holds in draw_layer_objects, as returned by addObjectToLayer.
     */
    int draw_index;
    public int index;

    DeviceImage[] frames;

    final static int MAX_LAYER_OBJ = 160;
    /**
     * Null entries are free slots.
     */
    static Sprite[] draw_layer_objects = new Sprite[MAX_LAYER_OBJ];
    /**
     * Linked sprites that killChild/killParent kill and unlink.
     */
    Sprite parent;
    Sprite child;

    int counter_1;
    int points;

    /**
     * When true, draw uses the raw pixel position and skips Engine.scale.
     */
    public boolean sticks;

    public boolean has_collision;

    /**
     * Static, so the Engine passed to the latest constructor is shared by every sprite;
     * drawObjectLayers draws numbers through it.
     */
    static Engine game;

    int quarter_width, quarter_height;
    int x1, y1, w1, h1; //spare vars to help with collision detection
    int x2, y2, w2, h2;

    /**
     * Frame recorded by saveCurrAnimFrame and painted by drawPreviousFrame.
     */
    int previous_frame;

    /**
     * Target in pixels; hitTarget compares it against x2i/y2i.
     */
    public int target_x;
    public int target_y;

    /**
     * Size comes from frame 0, so a non-null frm needs at least one image; with null frames every
     * size stays 0. For example, a 32x24 frame gives halves of 16x12 and quarters of 8x6, and
     * these feed intersectsWith2 and getCenterX/Y.
     */
    public Sprite(Engine g, int startX, int startY, DeviceImage[] frm) {
        if (frm != null) {
            frames = frm;
            width = frames[0].width;
            height = frames[0].height;
        }
        setPos(startX, startY);
        half_width = width >> 1;
        half_height = height >> 1;

        quarter_width = this.width / 4;
        quarter_height = this.height / 4;

        setParent(g);
    }

    /**
     * Width and height are still 0 here, so the halves are 0 until clone() copies sizes from a
     * template.
     */
    public Sprite() {
        setPos(0, 0);
        half_width = width >> 1;
        half_height = height >> 1;
    }

    public void setPoints(int pts) {
        points = pts;
    }

    public void setParent(Engine g) {
        game = g;
    }

    public void turnCollisionOn() {
        has_collision = true;
    }

    public void turnCollisionOff() {
        has_collision = false;
    }

    public void setDrawIndex(int index) {
        draw_index = index;
    }

    public void kill() {
        state = STATE_DEAD;
    }

    /**
     * Copies shape, animation and collision setup from a template but restarts motion and
     * animation progress. Position, id, state, points and draw_index are left for the caller to
     * set, and frames and animation lists are shared with the template.
     */
    public void clone(Sprite obj) {
        frames = obj.frames; // a few shared pointers
        width = obj.width;
        height = obj.height;
        half_width = obj.half_width;
        half_height = obj.half_height;
        quarter_width = obj.quarter_width;
        quarter_height = obj.quarter_height;
        curr_frame = 0;
        yv = 0;
        xv = 0;
        temp = 0;
        curr_frame_index = 0;
        curr_anim = 0; // values might be changed later on
        num_anims = obj.num_anims;
        anim_ticker = 0;
        anim_speed = obj.anim_speed;
        sticks = obj.sticks;

        // Only the first num_anims slots are overwritten; higher slots keep whatever this sprite
        // held before.
        for (int i = 0; i < num_anims; i++) {
            this.anim_list[i] = obj.anim_list[i];
        }

        this.has_collision = obj.has_collision;
        child = null;
        counter_1 = 0;
    }

    public void setChild(Sprite c) {
        child = c;
    }

    public void setParent(Sprite p) {
        parent = p;
    }

    /**
     * Frees the child's draw slot as well as marking it dead; the child's own parent link is left
     * as it was.
     */
    public void killChild() {
        if (child != null) {
            child.killAndRemoveFromDrawLayer();
            child = null;
        }
    }

    public void killParent() {
        if (parent != null) {
            parent.killAndRemoveFromDrawLayer();
            parent = null;
        }
    }

    public boolean hasChild() {
        if (child != null) return true;
        else return false;
    }

    public boolean hasParent() {
        if (parent != null) return true;
        else return false;
    }

    /**
     * The slot is cleared by index whatever it holds, so draw_index must be the slot returned by
     * addObjectToLayer for this sprite.
     */
    public void killAndRemoveFromDrawLayer() {
        state = STATE_DEAD;
        draw_layer_objects[draw_index] = null;
    }

    public void makeAlive() {
        state = STATE_ALIVE;
    }

    public boolean isAlive() {
        if (state >= STATE_ALIVE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDead() {
        if (state == STATE_DEAD) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * vx is the view's left edge in screen pixels. Rails measure with frame 0's width instead of
     * the width field. Example: scaled x of 100 and width 40 with vx 140 gives 140 >= 140, so the
     * sprite is removed and true is returned.
     */
    public boolean killIfOffScreenLeft(int vx) {
        int ww = this.width;
        switch (id) {
            case ID_RAIL1:
            case ID_RAIL2:
            case ID_RAIL3:
            case ID_RAIL4:
                Engine.debug("width " + this.width);
                ww = this.frames[0].width;
                Engine.debug("ww " + ww);
                break;

        }

        if (vx >= Engine.scale(x2i()) + ww) {
            Engine.debug("vx " + vx + "Engine.scale(x2i())+ww) =" + (Engine.scale(x2i()) + ww));
            this.killAndRemoveFromDrawLayer();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restarts only when the id differs, so calling it every tick with the same id keeps the
     * animation running; curr_frame is refreshed at once.
     */
    public boolean setAnim(int a) {
        if (curr_anim != a) {
            anim_ticker = 0;
            curr_anim = a;
            curr_frame_index = 0;
            updateAnimFrame();
            return true; // new anim set succesfull
        }
        return false; // same anim was already playing
    }

    public void resetCurrAnim() {
        curr_frame_index = 0;
        updateAnimFrame();
    }

    /**
     * Returns the slot index to pass to setAnim; the first call returns 0.
     */
    public int addAnim(byte[] anim) {
        anim_list[num_anims] = anim;
        num_anims++;
        return num_anims - 1;
    }

    /**
     * Reads the frame at the current index without advancing.
     */
    public void updateAnimFrame() {
        if (anim_list != null && anim_list[curr_anim] != null) curr_frame = anim_list[curr_anim][curr_frame_index];
    }

    public void saveCurrAnimFrame() {
        if (anim_list != null) previous_frame = anim_list[curr_anim][curr_frame_index];
    }

    public int getPreviousFrame() {
        return previous_frame;
    }

    /**
     * The length counts any terminator entry.
     */
    public int getCurrAnimLen() {
        if (anim_list != null && anim_list[curr_anim] != null) return anim_list[curr_anim].length;
        else return 0;
    }

    public int getCurrAnimId() {
        return curr_anim;
    }

    /**
     * Example with anim_speed 2 and list {3,4,-1}: every second call reads the entry and advances,
     * showing 3, then 4, then on -1 it wraps to 3 and returns END_OF_LOOPING_ANIM. With {3,4,-2}
     * it steps back to index 1 and shows 4, and after that END_OF_PLAYONCE_ANIM returns on every
     * other step while 4 stays shown. Sprites with zero or one frame return END_OF_PLAYONCE_ANIM
     * at once.
     */
    public int animate() {
        if (frames != null && frames.length > 1) { //a single frame is not an animation
            anim_ticker++;

            // Returns ANIM_PLAYING while waiting for the ticker.
            if (anim_ticker < anim_speed) {
                return 0;
            }

            anim_ticker = 0;
            curr_frame = anim_list[curr_anim][curr_frame_index];
            curr_frame_index++;

            if (curr_frame == END_OF_LOOPING_ANIM) {
                curr_frame_index = 0; //reset to beginning
                curr_frame = anim_list[curr_anim][curr_frame_index];
                curr_frame_index++;

                return END_OF_LOOPING_ANIM;
            } else if (curr_frame == END_OF_PLAYONCE_ANIM) { // hold on the last frame
                curr_frame_index -= 2;
                curr_frame = anim_list[curr_anim][curr_frame_index];

                return END_OF_PLAYONCE_ANIM;
            }

        } else {
            return END_OF_PLAYONCE_ANIM;
        }

        return ANIM_PLAYING; //anim still going theres more frames
    }

    /**
     * Takes pixels and stores fixed point.
     */
    public void setPos(int x1, int y1) {
        x = Engine.intToFixed(x1);
        y = Engine.intToFixed(y1);
    }

    public void move() {
        x += xv;
        y += yv;
    }

    /**
     * The centre is in unscaled pixels.
     */
    public int getCenterX() {
        return (x2i() + half_width);
    }

    public int getCenterY() {
        return (y2i() + half_height);
    }

    public int x2i() {
        return Engine.fixedToInt(x);
    }

    public int y2i() {
        return Engine.fixedToInt(y);
    }

    /**
     * Moves one index per call toward dest1, e.g. from index 2 with dest1 5 to index 3, then
     * refreshes curr_frame.
     */
    public void moveFrameIndex(int dest1) {

        if (curr_frame_index < dest1) {
            curr_frame_index++;
        }

        if (curr_frame_index > dest1) {
            curr_frame_index--;
        }

        updateAnimFrame();
    }

    /**
     * vx and vy are the view offset in screen pixels; non-sticky sprites are scaled by
     * Engine.scale before the offset is subtracted.
     */
    public void draw(Graphics g, int vx, int vy) {

        int drawX = (sticks ? x2i() : Engine.scale(x2i())) - vx;
        int drawY = (sticks ? y2i() : Engine.scale(y2i())) - vy;

        // Skips sprites wholly outside the screen.
        if (drawX >= Device.WIDTH) return; // off right
        if (drawY >= Device.HEIGHT) return; // off bottom
        if (drawX <= -width) return; // off left
        if (drawY <= -height) return; // off top

        frames[curr_frame].drawImage(g, drawX, drawY);

        // The debug outline uses the unscaled position, inset by one pixel on each side.
        if (Device.DRAW_BOUNDING_RECT) {
            g.setColor(255);
            g.drawRect(x2i() + 1 - vx, y2i() + 1 - vy, width - 2, height - 2);
        }
    }

    /**
     * Draws without scaling or culling.
     */
    public void drawPreviousFrame(Graphics g, int vx, int vy) {
        frames[previous_frame].drawImage(g, x2i() - vx, y2i() - vy);
    }

    /**
     * Leaves the clip narrowed to this rectangle; paintPolygon and the balloon branch reset it to
     * the full screen before drawing.
     */
    public void drawRect(Graphics g, int vx, int vy) {

        g.setClip(x2i() - vx, y2i() - vy, width, height);
        g.setColor(255);
        g.fillRect(x2i() - vx, y2i() - vy, width, height);

    }

    /**
     * collide uses the loose test, collideTight the full-box test.
     */
    public boolean collide(Sprite sp) {
        return intersectsWith2(sp);
    }

    public boolean collideTight(Sprite sp) {
        return intersectsWith(sp);
    }

    /**
     * Edges that only touch count as a hit, e.g. A at x 0 with width 10 and B at x 10 gives 0 <=
     * 20 and 10 >= 10. The x1..h2 fields are only scratch copies.
     */
    public boolean intersectsWith(Sprite sp) {

        x1 = this.x2i(); //sprite
        y1 = this.y2i();
        w1 = this.width;
        h1 = this.height;
        x2 = sp.x2i();
        y2 = sp.y2i();
        w2 = sp.width;
        h2 = sp.height;

        return ((x1 <= sp.x2i() + sp.width) && ((x1 + w1) >= sp.x2i()) &&
                (y1 <= sp.y2i() + sp.height) && ((y1 + h1) >= sp.y2i()));
    }

    /**
     * This sprite's box is shrunk to its central half (e.g. 0..32 becomes 8..24) and tested
     * against sp's full rectangle; sp's reduced box is stored in x2..h2 but the test does not use
     * it.
     */
    public boolean intersectsWith2(Sprite sp) {

        x1 = this.x2i() + quarter_width; //sprite
        y1 = this.y2i() + quarter_height;
        w1 = this.half_width;
        h1 = this.half_height;

        x2 = sp.x2i() + sp.quarter_width;
        y2 = sp.y2i() + sp.quarter_height;
        w2 = sp.half_width;
        h2 = sp.half_height;

        return ((x1 <= sp.x2i() + sp.width) && ((x1 + w1) >= sp.x2i()) &&
                (y1 <= sp.y2i() + sp.height) && ((y1 + h1) >= sp.y2i()));
    }
    
    /**
     * Called on the rail, with sp as the rider. An id outside the four rails leaves sw at 0, so no
     * probe can match and the method returns false.
     */
    public boolean setSpriteToRailPixelYpos(int id, Sprite sp)
    {
        int sp_x = sp.x2i();
        int rail_x = x2i();
        int sy=0; //rail y offset
        int sw=0; //width covered by the rail's height table
        byte[] yposArray=null;
        int step=20;
        switch (id)
        {
            case ID_RAIL1:
                yposArray = rail1_ypos_array;
                sw=Device.RAIL1_W;
                sy=Device.RAIL1_YOFFSET;
                break;
            case ID_RAIL2:
                yposArray = rail2_ypos_array;
                sw=Device.RAIL2_W;
                sy=Device.RAIL2_YOFFSET;
                break;
            case ID_RAIL3:
                yposArray = rail3_ypos_array;
                sw=Device.RAIL3_W;
                sy=Device.RAIL3_YOFFSET;
                break;
            case ID_RAIL4:
                yposArray = rail4_ypos_array;
                sw=Device.RAIL4_W;
                sy=Device.RAIL4_YOFFSET;
                break;
        }
        // A sprite whose bottom is still above the rail's top plus its offset is too high to land,
        // so it is left alone.
        if (sp.y2i()+Device.PPG_HEIGHT<this.y2i()+sy) return false;
        
        // The probes sit at the rider's x, then +20, +40 and +60 pixels; the first one inside
        // [rail_x, rail_x+sw) places the rider.
        for (int i=0;i<4;i++) //4 collision boxes
        {
            if(sp_x >= rail_x && sp_x < rail_x + sw)
            {
                // This puts the rider's bottom (y plus PPG_HEIGHT) at rail y + sy + table value.
                // Example: rail y 100, sy 10, PPG_HEIGHT 30 and table value 6 give 100+6-20 = 86.
                // Only y changes.
                sp.setPos(sp.x2i(), y2i() + yposArray[sp_x - rail_x] - ( Device.PPG_HEIGHT - sy));
                // On RAIL2, a match from a later probe point lifts the sprite a further
                // RAIL2_COLLISION_OFFSET pixels. sp.y is fixed point, so the offset is converted first.
                if (id == ID_RAIL2 && i>0) sp.y-=Engine.intToFixed(Device.RAIL2_COLLISION_OFFSET);
                return true;
            } else if (sp_x < rail_x)
            {
                // Both miss branches simply advance the probe by one step.
                sp_x+=step;
                continue;
            } else
            {
                sp_x+=step;
                continue;
            } 
                
        }
        return false;
    }

    /**
     * Only empties the slots; sprite states are not changed.
     */
    static void resetObjectDrawLayers() {
        for (int i = 0; i < MAX_LAYER_OBJ; i++) {
            draw_layer_objects[i] = null;
        }
    }

    /**
     * Slots are painted in index order, so lower slots end up behind later ones within a layer.
     */
    static void drawObjectLayers(Graphics g, int draw_layer, int vx, int vy) {
        int draw_from = 0;
        int draw_to = MAX_LAYER_OBJ >> 1;
        Sprite[] layer = draw_layer_objects;

        if (draw_layer == Sprite.FRONT_LAYER) {
            draw_from = MAX_LAYER_OBJ >> 1;
            draw_to = MAX_LAYER_OBJ;
        }

        for (int i = draw_from; i < draw_to; i++) {
            if (layer[i] == null) continue;

            if (layer[i].id == ID_POLYGON) layer[i].paintPolygon(g);
            else if (layer[i].id == ID_POINTS_1 || layer[i].id == ID_POINTS_360 ||
                    layer[i].id == ID_FLASHING_SCORE || layer[i].id == ID_OBJECTIVE_COMPLETE) {
                if (layer[i].id == ID_FLASHING_SCORE) {
                    // Flashing scores are drawn at raw x2i/y2i with no view offset or scaling.
                    int colour = 1; //+ve points
                    int points = layer[i].points; //really score
                    String ptsStr = "+" + points;

                    if (layer[i].points < 0) { //-ve points above header

                        colour = 2; //red
                        ptsStr = "" + (-points);
                    }

                    // Example: 50 points show "+50" only on ticks divisible by 3, while -50 shows
                    // "50" in colour 2 on every tick.
                    if ((Engine.tick % 3 == 0) || layer[i].points < 0) //+ve points drawn every 3 ticks
                    game.drawBitmapNumString(g, ptsStr, layer[i].x2i(), layer[i].y2i(), colour);
                } else {
                    // These score ids scale and offset the position like ordinary sprites.
                    String ptsStr = "" + layer[i].points;
                    int spriteX = Engine.scale(layer[i].x2i()) - vx, spriteY = Engine.scale(layer[i].y2i()) - vy;
                    game.drawBitmapNumString(g, ptsStr, spriteX, spriteY, 0);
                }
            } else if (layer[i].id == ID_LIL_SPARK3) {
                // Drawn with a zero view offset, so it stays fixed on screen while the view
                // scrolls.
                layer[i].draw(g, 0, 0);
            } else if (layer[i].id == ID_BALLOON) {

                // A line for the string joins the knot offset on the balloon to an offset from
                // target_x/target_y, and the balloon is drawn over it.
                Sprite s = layer[i];

                g.setColor(0x0);

                // string runs from the balloon to its target
                int f_Balloon_knotX = s.x + Engine.intToFixed(6);
                int f_Balloon_knotY = s.y + Engine.intToFixed(17);
                int f_Fuzzy_handX = s.target_x + Engine.intToFixed(6);
                int f_Fuzzy_handY = s.target_y + Engine.intToFixed(51);

                f_Balloon_knotX = Engine.scale(f_Balloon_knotX);
                f_Balloon_knotY = Engine.scale(f_Balloon_knotY);
                f_Fuzzy_handX = Engine.scale(f_Fuzzy_handX);
                f_Fuzzy_handY = Engine.scale(f_Fuzzy_handY);

                // Resets the clip because an earlier drawRect may have narrowed it.
                g.setClip(0, 0, Device.WIDTH, Device.HEIGHT);
                g.drawLine(Engine.fixedToInt(f_Balloon_knotX) - vx, Engine.fixedToInt(f_Balloon_knotY) - vy,
                        Engine.fixedToInt(f_Fuzzy_handX) - vx, Engine.fixedToInt(f_Fuzzy_handY) - vy);

                layer[i].draw(g, vx, vy);
            } else {
                layer[i].draw(g, vx, vy);
            }
        }
    }

    public int getScrX(int vx) {
        return (x2i() - vx);
    }

    public int getScrY(int vy) {
        return (y2i() - vy);
    }

    /**
     * Returns the first free slot in the chosen half, e.g. 80 for an empty front layer. When the
     * half is full it returns 0 without storing obj.
     */
    static int addObjectToLayer(Sprite obj, int which_layer) {
        int draw_to = MAX_LAYER_OBJ >> 1;
        int draw_from = 0;
        Sprite[] layer = draw_layer_objects;

        if (which_layer == Sprite.FRONT_LAYER) {
            draw_from = MAX_LAYER_OBJ >> 1;
            draw_to = MAX_LAYER_OBJ;
        }

        for (int i = draw_from; i < draw_to; i++) {
            if (layer[i] == null) {
                layer[i] = obj;
                return i;
            }
        }

        return 0;
    }

    /**
     * Counts occupied slots across both layers.
     */
    static int countDrawList() {
        int num = 0;
        for (int i = 0; i < MAX_LAYER_OBJ; i++) {
            if (draw_layer_objects[i] == null) {
                continue;
            }
            num++;
        }
        return num;
    }

    public void zeroPos() {
        x = 0;
        y = 0;
    }
    //
    // add polygon effects e.g. for when the user collects points
    //

    public static final int[][][] POINTS_3_X = {
            {
                    {
                            0, 11, 13, 13, 11, 13, 13, 11, 0, 0, 9, 9, 2, 2, 9, 9, 0
                    }
            },
            {
                    {
                            0, 12, 13, 13, 11, 5, 5, 13, 13, 0, 0, 2, 9, 10, 0
                    }
            },
            {
                    {
                            0, 9, 9, 4, 4, 0
                    }
            },
            {
                    {
                            15, 19, 22, 25, 29, 29, 15, 1, 0, 4, 8, 11
                    }
            }
    };
    public static final int[][][] POINTS_3_Y = {
            {
                    {
                            0, 0, 2, 4, 6, 8, 12, 15, 15, 10, 10, 8, 8, 5, 5, 4, 4
                    }
            },
            {
                    {
                            0, 0, 1, 7, 9, 9, 11, 11, 15, 15, 7, 6, 6, 4, 4
                    }
            },
            {
                    {
                            0, 0, 15, 15, 5, 5
                    }
            },
            {
                    {
                            6, 1, 0, 1, 6, 12, 25, 13, 5, 1, 0, 1
                    }
            }
    };
    public static final int MAX_SCALE = Engine.intToFixed(20);
    /**
     * Pivot subtracted from the digit outlines by staticInit.
     */
    public static int CENTRE_3_X = 6;
    public static int CENTRE_3_Y = 7;
    /**
     * Working outline points, recomputed each tick from sourceX/sourceY.
     */
    public int[][] pointsX, pointsY;
    public int[][] sourceX, sourceY;

    /**
     * polygon types
     */
    public static final int LETTER_3 = 0;
    public static final int LETTER_2 = 1;
    public static final int LETTER_1 = 2;

    /**
     * Scale grows by scaleFactor each tick, and scaleFactor grows by 51 up to a cap of 512.
     */
    public int scale;
    public int scaleFactor;
    public int color;

    /**
     * type may be 0 to 3, with index 3 being the score outline. scale starts at 256, the smallest
     * value paintPolygon draws, and the copies keep the shared source tables unchanged.
     */
    public void initPoly(int type) {
        scale = 256;
        scaleFactor = 51;
        pointsX = copyPoly(POINTS_3_X[type]);
        pointsY = copyPoly(POINTS_3_Y[type]);

        sourceX = POINTS_3_X[type];
        sourceY = POINTS_3_Y[type];
    }

    /**
     * centre the polygon outlines around their origins
     */
    public static void staticInit() {
        centrePoly(POINTS_3_X[LETTER_3], CENTRE_3_X);
        centrePoly(POINTS_3_Y[LETTER_3], CENTRE_3_Y);

        centrePoly(POINTS_3_X[LETTER_2], CENTRE_3_X);
        centrePoly(POINTS_3_Y[LETTER_2], CENTRE_3_Y);

        centrePoly(POINTS_3_X[LETTER_1], CENTRE_3_X);
        centrePoly(POINTS_3_Y[LETTER_1], CENTRE_3_Y);

        centrePoly(POINTS_3_X[3], 15);//3==LETTER_score
        centrePoly(POINTS_3_Y[3], 13);
    }

    /**
     * Each outline is closed, because the modulo joins the last point back to the first. x and y
     * are added with no scaling or view offset, so the polygon sits in screen space.
     */
    public void paintPolygon(Graphics g) {
        if (scale < 256) return;

        g.setClip(0, 0, Device.WIDTH, Device.HEIGHT);
        g.setColor(color);

        int ii, jj;

        for (ii = 0; ii < pointsX.length; ii++) {
            for (jj = 0; jj < pointsX[ii].length; jj++) {
                int nexti = (jj + 1) % pointsX[ii].length;
                g.drawLine(Engine.fixedToInt(pointsX[ii][jj] + x), Engine.fixedToInt(pointsY[ii][jj] + y),
                        Engine.fixedToInt(pointsX[ii][nexti] + x), Engine.fixedToInt(pointsY[ii][nexti] + y));
            }
        }
    }

    /**
     * Works in place. Example: point 13 with c 6 becomes intToFixed(7).
     */
    public static void centrePoly(int[][] p, int c) {
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < p[i].length; j++) {
                p[i][j] = Engine.intToFixed(p[i][j] - c);
            }
        }
    }

    /**
     * Copies both array levels, so edits never reach p.
     */
    public static int[][] copyPoly(int[][] p) {
        int[][] n = new int[p.length][];

        for (int i = 0; i < p.length; i++) {
            n[i] = new int[p[i].length];

            for (int j = 0; j < p[i].length; j++) {
                n[i][j] = p[i][j];
            }
        }

        return n;
    }

    /**
     * Rescales from the untouched source each tick so rounding doesn't accumulate. Trace: it
     * paints at 256, then 358, 511, 715, while scaleFactor climbs 102, 153, 204.
     */
    public void tickPolygon() {
        for (int ii = 0; ii < pointsX.length; ii++) {
            for (int jj = 0; jj < pointsX[ii].length; jj++) {
                pointsX[ii][jj] = Engine.multiFixed(sourceX[ii][jj], scale);
                pointsY[ii][jj] = Engine.multiFixed(sourceY[ii][jj], scale);
            }
        }

        scaleFactor += 51;
        scaleFactor = Math.min(scaleFactor, 512);
        scale += scaleFactor;
    }

    /**
     * Velocity is the pixel gap times 102 via multiFixed, so each tick covers a fixed fraction of
     * the remaining distance and the sprite slows as it nears the target.
     */
    public void setToFollowTarget(int tx, int ty) {
        target_x = tx;
        target_y = ty;

        final int div = 102;

        xv = Engine.multiFixed(Engine.intToFixed(target_x - x2i()), div);
        yv = Engine.multiFixed(Engine.intToFixed(target_y - y2i()), div);
    }

    /**
     * Recomputes the easing velocity and kills the sprite once it sits exactly on the target
     * pixel.
     */
    public void stopToTarget() {
        final int div = 102;

        xv = Engine.multiFixed(Engine.intToFixed(target_x - x2i()), div);
        yv = Engine.multiFixed(Engine.intToFixed(target_y - y2i()), div);

        if (hitTarget()) {
            kill();
        }
    }

    public void addGravity() {
        // Adds GRAVITY per call (about 0.8 pixels in 8-bit fixed point), capped at Device.MAX_YV.
        if (yv < Device.MAX_YV) {
            yv += Device.GRAVITY;

            if (yv > Device.MAX_YV) yv = Device.MAX_YV;
        }
    }

    /**
     * Both axes must match the target pixel exactly.
     */
    public boolean hitTarget() {
        if (x2i() == target_x && y2i() == target_y) {
            return true;
        }

        return false;
    }
}
