/*
 * Runs the player character: it keeps a movement state (on tiles, jumping, knocked over, on rails,
 * celebrating), reads the engine's key array each call to accelerate, time jump presses and
 * trigger the special, and moves its fixed-point velocity with Engine helpers. Spins step an index
 * through a rotation animation. Grabs are queued with durations by setCombo and played back by
 * playTrickQue. Before a grab, the spin pose is reduced to one of four angles, and setRotationData
 * maps that angle back into the rotation animation afterwards. Each completed trick pushes an id
 * onto a stack that is scored with a repeat penalty and drawn as icons, and addTrickScore banks
 * the running trick_score into score.
 */
import javax.microedition.lcdui.Graphics;

class Player extends Sprite {

    Engine engine;


    /**
     * Indexed by the PPG_*_FRAME_INDEX constants below: index 0 is the squat pose, index 2 the
     * neutral pose and index 7 the steepest slope pose.
     */
    static final byte [] ppg_moving_frames_anim_1 = {36,36,0,35,34,33,32,31};
    

    /**
     * Holds 72 entries: one lead frame, then two identical runs stepping down from frame 35 to
     * frame 1, then the -2 terminator, so one full turn is 36 index steps.
     */
    static final byte [] ppg_rotation_anim = {1,35,34,33,32,31,30,29,28,27,26,25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1,35,34,33,32,31,30,29,28,27,26,25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1,-2};
    /**
     * Evaluates to (72-1)/2 = 35, the end of the first run, where the frame is 1, the upright
     * pose.
     */
    static final int TRICK_MIDDLE_FRAME = (ppg_rotation_anim.length-1)/2;
/**
 * Each index lands on a frame that getRotationAngle assigns to the matching angle. For example,
 * back index 26 holds frame 36-26 = 10 (ANGLE_90), and forward index 61 holds frame 71-61 = 10
 * (ANGLE_90).
 */
static final int ANGLE0_LEFT_BACK_ROT_INDEX = 0;
static final int ANGLE90_LEFT_BACK_ROT_INDEX = 26;
static final int ANGLE180_LEFT_BACK_ROT_INDEX = 17;
static final int ANGLE270_LEFT_BACK_ROT_INDEX = 9;
static final int ANGLE0_LEFT_FORWARD_ROT_INDEX = 70;
static final int ANGLE90_LEFT_FORWARD_ROT_INDEX = 61;
static final int ANGLE180_LEFT_FORWARD_ROT_INDEX = 52;
static final int ANGLE270_LEFT_FORWARD_ROT_INDEX = 44;


    static final byte [] ppg_jump_anim = { 3,3,3,2,2,2,1,1,1,0,0,0,35,35,35,34,34,34,33,33,33, -2};
    static final byte [] ppg_trick2_anim = { 35,34,33,32,31,30,29,28,27,26,25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1, -2};
    static final byte [] ppg_fell_over_anim = { 66,67,68,69,66,67,68,69,43,-2,  };
    /**
     * Each grab anim lists poses by angle: entry 0 is upright and entries 1 to 3 are the 90, 180
     * and 270 degree poses that getRotationAngle recognises. A curr_frame_index from 0 to 3
     * therefore both selects a pose and encodes the angle.
     */
    static final byte [] ppg_grabbing1_anim = { 37,44,45,46,-2 } ;
    static final byte [] ppg_grabbing2_anim = { 38,47,48,49,-2 } ;
    static final byte [] ppg_grabbing3_anim = { 39,50,51,52,-2 } ;
    static final byte [] ppg_grabbing4_anim = { 40,53,54,55,-2 } ;
    static final byte [] ppg_grabbing5_anim = { 41,56,57,58,-2 } ;
    static final byte [] ppg_grabbing6_anim = { 42,59,60,61,-2 } ;

    static final byte [] ppg_celebration_anim = { 62,62,63,63,64,64,65,65, -1};
    static final byte [] ppg_endoflevelstop_anim = { 1,2,2,3,3,3,2,1,0, -2};

    /**
     * These are the first entries of the six grab anims; drawTrickStuff also draws them as
     * overlays on the empty circle icon.
     */
    static final int PLAYER_TRICK_1_FRAME_INDEX = 37;
    static final int PLAYER_TRICK_2_FRAME_INDEX = 38;
    static final int PLAYER_TRICK_3_FRAME_INDEX = 39;
    static final int PLAYER_TRICK_4_FRAME_INDEX = 40;
    static final int PLAYER_TRICK_5_FRAME_INDEX = 41;
    static final int PLAYER_TRICK_6_FRAME_INDEX = 42;
    static final int TRICK_ICON_EMPTY_CIRCLE_FRAME_INDEX = 3;


    
    /**
     * Listed in the same order as the addAnim calls in the constructor, so keep the two in step
     * when adding an animation.
     */
    final int PPG_ANIM_MOVING = 0;
    final int PPG_ANIM_BACKFLIP = 1;
    final int PPG_ANIM_JUMP = 2;
    final int PPG_ANIM_FORWARD_FLIP = 3;
    final int PPG_ANIM_KNOCKED = 4;
    final int PPG_ANIM_GRABBING1 = 5;
    final int PPG_ANIM_GRABBING2 = 6;
    final int PPG_ANIM_GRABBING3 = 7;
    final int PPG_ANIM_GRABBING4 = 8;
    final int PPG_ANIM_GRABBING5 = 9;
    final int PPG_ANIM_GRABBING6 = 10;
    final int PPG_ANIM_CELEBRATION = 11;
    final int PPG_ANIM_END_OF_LEVEL = 12;

    /**
     * Static, so every Player shares this combo table; slot n pairs a grab anim with the number of
     * playTrickQue calls it lasts.
     */
    static int [] trick_list = new int[6];
    static int [] trick_time_list = new int[6];

    public boolean [] objectivesCompleted;
    public boolean [] shownObjectiveCompletions;

    public int numItemsPickedUp;

    public int maxComboAchieved;
    public int maxTrickScore;
    public int numBalloonsHit;
    
    public boolean hasCollectedPPG;

    int up_trick_index ;
    static final int TRICK_SPIN_FORWARD_INDEX = 0;
    static final int TRICK_SPIN_BACKWARD_INDEX = 1;
    static final int TRICK_RAILGRIND_INDEX = 2;
    static final int TRICK_GRAB_INDEX = 3;

    public int invulnerableTime;


    // trick stats
int[] trick_count;
/**
 * Counted per icon type (ICON_* index), cleared by setKnockedState; trick_count is only zeroed in
 * the shown code.
 */
int[] trick_count_temp;
/**
 * Parallel arrays of 64 slots: the anim id and the remaining time for each queued grab, filled by
 * addTrickToQue and consumed by playTrickQue.
 */
int [] trick_que_id;
int [] trick_que_time;
int trick_que_index;
int curr_que_trick_index;
int num_tricks_performed;
int trick_score;

/**
 * Parallel to trick_icon_id_stack and topped by trick_stack_ptr; the overlay frame is written only
 * for grab entries.
 */
int [] trick_id_stack;
int [] trick_icon_id_stack;
int trick_stack_ptr;

static final int PPG_SLOPE_FRAME_INDEX = 3;
static final int PPG_SLOPEMED_FRAME_INDEX = 4;
/**
 * Evaluates to 8-1 = 7, the last frame of the moving anim.
 */
static final int PPG_STEEP_SLOPE_FRAME_INDEX = ppg_moving_frames_anim_1.length-1;
static final int PPG_SQUAT_FRAME_INDEX = 0;
static final int PPG_NEUTRAL_FRAME_INDEX = 2;



/**
 * Values held in the inherited state field through setState.
 */
static final int MOVING_ON_TILES = 0;
static final int JUMPING = 1;
static final int KNOCKED_OVER = 2;
static final int MOVING_ONRAILS = 3;
static final int CELEBRATING = 4;
static final int LOST_LEVEL = 5;


static final int TRICK_ID_ROTATING = 0;
static final int TRICK_ID_GRABBING = 1;




boolean jump_key_released;
public boolean key_released_after_holding ;
public int jump_key_down_timer ;
/**
 * A press counts as fully charged after 5 calls; getKeyReleaseJumpForce divides by this.
 */
private static final int JUMP_KEY_PRESS_MAX_TIME  = 5;
public int keydown_jump_force;
public boolean have_double_jump;
public boolean doing_trick;

int knocked_over_clock;
/**
 * doKnockedOverStuff compares with >, so recovery comes on the 65th call.
 */
int MAX_KNOCKED_CLOCK;
public int knocked_xpos;
public int knocked_ypos;
static final int ROTATION_FORWARDS = 0;
static final int ROTATION_BACKWARDS = 1;

    public int trick_id;
    public int rotation ;
    public int score;


int trick_combo_pos;


static final int SPECIAL_TRICK_TIME = 5;
static final int STYLE1_TRICK_TIME = 10;
static final int STYLE2_TRICK_TIME = 15;

/**
 * Values returned by getRotationAngle and used as curr_frame_index inside a grab anim.
 */
static final int ANGLE_0 = 0;
static final int ANGLE_90 = 1;
static final int ANGLE_180 = 2;
static final int ANGLE_270 = 3;


int prev_rotation ;
int prev_rot_frame_index ;
int prev_trick_id ;
int prev_frame;
boolean prev_doing_trick ;
int celeb_timer;
Sprite trick_icons;

static final int ICON_FORWARD_ROT = 0;
static final int ICON_BACKWARD_ROT = 1;
static final int ICON_RAIL_GRIND_ROT = 2;
static final int ICON_SOME_TRICK_GIRL_1 = 3;
static final int ICON_SOME_TRICK_GIRL_2 = 4;
static final int ICON_SOME_TRICK_GIRL_3 = 5;

/**
 * Subtracted once for each identical trick directly below the new one on the stack.
 */
static final int REPEAT_TRICK_PENALTY = 100;
static final int ROT_SCORE = 500;
static final int RAIL_GRIND_SCORE = 250;
static final int TRICK1_SCORE = 750;
static final int TRICK2_SCORE = 1000;



    static final int PLAYER_ID_BLOSSOM = 0;
    static final int PLAYER_ID_BUTTERCUP = 1;
    static final int PLAYER_ID_BUBBLES = 2;

 static final int  CONTROL_ROTATION_SPEED = 3;

 boolean got_ppg;
int ppg_flash_timer;
int special_move_index;
int multiplier;

public boolean specialAvailable;
public boolean bulletTime;

/**
 * Static and shared, reset whenever a spin completes, its direction changes, a flip starts or the
 * player is knocked over.
 */
public static int totalRotationDegrees;


/**
 * Registers all thirteen animations and fills the shared combo table before setStateMovingOnTiles
 * picks the moving anim and clears the queue.
 */
Player( int x_, int y_, DeviceImage [] frames_, Engine engine) {
super(engine, x_, y_, frames_ );
this.engine = engine;
resetVel();
anim_speed = 1;



trick_count = new int[5];
trick_count_temp = new int[5];
trick_que_id = new int[64];
trick_que_time = new int[trick_que_id.length];
trick_id_stack = new int [trick_que_id.length];
trick_icon_id_stack  = new int [trick_que_id.length];

// jumping
jump_key_released = true;
have_double_jump = true;
// knocked over
MAX_KNOCKED_CLOCK = 64;
trick_id = TRICK_ID_ROTATING;
// rotation to forwards
rotation = ROTATION_FORWARDS;

// width
width = Device.PPG_WIDTH;
height = Device.PPG_HEIGHT;

// address player anims

addAnim(ppg_moving_frames_anim_1);
addAnim(ppg_rotation_anim);
addAnim(ppg_jump_anim);
addAnim(ppg_trick2_anim);
addAnim(ppg_fell_over_anim);
addAnim (ppg_grabbing1_anim) ;
addAnim (ppg_grabbing2_anim) ;
addAnim (ppg_grabbing3_anim) ;
addAnim (ppg_grabbing4_anim) ;
addAnim (ppg_grabbing5_anim) ;
addAnim (ppg_grabbing6_anim) ;
addAnim(ppg_celebration_anim);
addAnim(ppg_endoflevelstop_anim);

// initialize combos to do


trick_list[0] = PPG_ANIM_GRABBING1;
trick_time_list[0] = STYLE1_TRICK_TIME;
trick_list[1] = PPG_ANIM_GRABBING2;
trick_time_list[1] = STYLE1_TRICK_TIME;
trick_list[2] = PPG_ANIM_GRABBING3;
trick_time_list[2] = STYLE2_TRICK_TIME;
trick_list[3] = PPG_ANIM_GRABBING4;
trick_time_list[3] = STYLE2_TRICK_TIME;
trick_list[4] = PPG_ANIM_GRABBING5;
trick_time_list[4] = STYLE2_TRICK_TIME;
trick_list[5] = PPG_ANIM_GRABBING6;
trick_time_list[5] = STYLE2_TRICK_TIME;


setStateMovingOnTiles();

}

public  void setStateCelebrate() {
setAnim(PPG_ANIM_END_OF_LEVEL);
state = CELEBRATING;
celeb_timer=0;
}

public void setCelebrateAnim() {
setAnim(PPG_ANIM_CELEBRATION);
}


/**
 * trick_que_time[0] is zeroed so that a playTrickQue call with nothing queued expires on its first
 * decrement and restores the rotation. trick_id 0 equals TRICK_ID_ROTATING.
 */
public void resetTrickQue() {

trick_id = 0;
trick_que_index = 0;
curr_que_trick_index = 0;
trick_combo_pos = 0;
trick_que_time[0] = 0;

}


/**
 * Asks the engine to spawn a points object at the player's integer position, passing the value to
 * display.
 */
public void showAddedScore(int score_in)  // Convenience method
	{
	    	
	    		
Engine.instance.initGameObject(ID_POINTS_1 , x2i(), y2i(), 1, score_in);
	}    
/**
 * Scores a spin with a streak penalty. The caller has already written the new id at
 * trick_stack_ptr but not yet advanced the pointer, so the loop counts only earlier entries.
 */
public void addNewTrickScore(int  trick_id_,int points_awarded_) {

int i;
int repeat_trick_counter = 0;
// Walks down from the top of the stack and stops at the first different id, so only an unbroken
// run of repeats is penalised.
for ( i = trick_stack_ptr-1; i > -1; i-- ) {

	if ( trick_id_stack[i] == trick_id_ ) {
		repeat_trick_counter += REPEAT_TRICK_PENALTY;
	} else break;

}
	// Example: two backward spins already on top gives a penalty of 200, so 500-200 = 300. A sixth
	// spin in a row scores 0, which skips the sparks but still shows the zero.
	int actual_points_awarded = Math.max(0, points_awarded_ - repeat_trick_counter);
	if ( actual_points_awarded != 0 ) {
	spawnTrickFeedback();
	}

	showAddedScore( actual_points_awarded );
	trick_score += actual_points_awarded ;
}
/**
 * Order matters: the id is written, then scored against the stack below it, then the pointer is
 * advanced.
 */
public void addBackRotIconToTricks() {
totalRotationDegrees = 0;
int trick_id_ = TRICK_SPIN_BACKWARD_INDEX;
trick_id_stack[trick_stack_ptr] = trick_id_;
addNewTrickScore( trick_id_, ROT_SCORE );
trick_stack_ptr++;
trick_count_temp [ICON_BACKWARD_ROT]++;
}
public void addForwardRotIconToTricks() {
totalRotationDegrees = 0;
int trick_id_ = TRICK_SPIN_FORWARD_INDEX;
trick_id_stack[trick_stack_ptr] = trick_id_;
addNewTrickScore( trick_id_, ROT_SCORE );
trick_stack_ptr++;
trick_count_temp [ICON_FORWARD_ROT]++;
}
/**
 * Rail grinds add a flat 250 with no repeat penalty and no sparks.
 */
public void addRailGrindIconToTricks() {
int trick_id_ = TRICK_RAILGRIND_INDEX;
trick_id_stack[trick_stack_ptr] = trick_id_;
trick_score += RAIL_GRIND_SCORE;
showAddedScore( RAIL_GRIND_SCORE );
trick_stack_ptr++;
trick_count_temp [ICON_RAIL_GRIND_ROT]++;
}

/**
 * The parameter shadows the trick_que_index field; it is the combo slot from 0 to 5, not the queue
 * position.
 */
public void addSomeTrickIconToTricks(int trick_que_index ) {
int trick_id_ = TRICK_GRAB_INDEX;
trick_id_stack[trick_stack_ptr] = trick_id_;

// Maps the combo slot to the overlay frame drawn on the empty circle. A slot outside 0 to 5 leaves
// whatever was stored there before.
switch(trick_que_index)  {
case 0:
trick_icon_id_stack[trick_stack_ptr] = PLAYER_TRICK_1_FRAME_INDEX;                      
break;
case 1:
trick_icon_id_stack[trick_stack_ptr] = PLAYER_TRICK_2_FRAME_INDEX;                     
break;
case 2:
trick_icon_id_stack[trick_stack_ptr] = PLAYER_TRICK_3_FRAME_INDEX;                     
break;
case 3:
trick_icon_id_stack[trick_stack_ptr] =PLAYER_TRICK_4_FRAME_INDEX ;                    
break;
case 4:
trick_icon_id_stack[trick_stack_ptr] = PLAYER_TRICK_5_FRAME_INDEX;                      
break;
case 5:
trick_icon_id_stack[trick_stack_ptr] = PLAYER_TRICK_6_FRAME_INDEX;                      
break;
}

trick_stack_ptr++;
trick_count_temp [ICON_SOME_TRICK_GIRL_1]++;

// Only the second-level grabs (queue slots 2..5) spawn feedback here, because setTrick already
// spawns it for the first-level ones in setCombo.
switch(trick_que_index)  {

case 0:
case 1:
trick_score += TRICK1_SCORE;
showAddedScore( TRICK1_SCORE );
break;
case 2:
case 3:
case 4:
case 5:
trick_score += TRICK2_SCORE;
spawnTrickFeedback();
showAddedScore( TRICK2_SCORE );
break;

}
}

/**
 * Draws the newest trick icons in a row centred on x = 120, keeping only the last
 * MAX_NUM_TRICK_ICONS_TO_DRAW entries.
 */
public void drawTrickStuff( Graphics g ) {

int idx_increment = 0;
if ( trick_stack_ptr != 0 ) {
int trick_stack_ptr_clipped = trick_stack_ptr;
int start_idx = 0;
// only draw 10 trick stuff
if ( trick_stack_ptr >= Device.MAX_NUM_TRICK_ICONS_TO_DRAW ) {
start_idx =  trick_stack_ptr-Device.MAX_NUM_TRICK_ICONS_TO_DRAW;
trick_stack_ptr_clipped = Device.MAX_NUM_TRICK_ICONS_TO_DRAW;
}

int trick_icon_ ;
int sx , sy;
int trick_size = trick_stack_ptr_clipped * trick_icons.width;
int delta = 0;

	// When the row would be too wide, the icons are packed at DRAW_WIDTH/count spacing, so they
	// may overlap; otherwise they sit edge to edge.
	if ( trick_size >= Device.TRICK_ICON_DRAW_WIDTH) {
	int interval = Device.TRICK_ICON_DRAW_WIDTH / trick_stack_ptr_clipped;
	delta = (trick_stack_ptr_clipped * interval) >> 1;
	sx = 120 - (delta+trick_stack_ptr_clipped) ;
	idx_increment = interval;
	} else {
	 idx_increment = trick_icons.width ;
	 // Example: 4 icons 16 wide give a size of 64 and start at 120-32 = 88, then 104, 120 and 136,
	 // assuming 64 is below TRICK_ICON_DRAW_WIDTH.
	 sx = 120 - ( trick_size >> 1 );
	}
	sy = Device.TRICK_ICON_YPOS;

for (  int i = start_idx; i < trick_stack_ptr; i++ ) {
trick_icon_ = trick_id_stack[i];

// Grab ids (TRICK_GRAB_INDEX) are drawn as the empty circle with the grab's own frame on top.
// trick_icon_ is reassigned to 3 here, so the second test below still holds.
if ( trick_icon_ >= TRICK_GRAB_INDEX) {
	// grab tricks share the empty circle icon, the trick frame is drawn over it
	trick_icon_ = TRICK_ICON_EMPTY_CIRCLE_FRAME_INDEX;
} 

// Spin and rail ids (0, 1, 2) are used directly as icon frames, matching ICON_FORWARD_ROT,
// ICON_BACKWARD_ROT and ICON_RAIL_GRIND_ROT.
trick_icons.curr_frame = trick_icon_;
trick_icons.setPos( sx , sy);
trick_icons.draw(g,0,0);

if ( trick_icon_ >= TRICK_GRAB_INDEX ) {
frames[trick_icon_id_stack[i]].drawImage(g, sx-Device.TRICK_ICON_XPOS_GIRL_OFFSET,sy-Device.TRICK_ICON_YPOS_GIRL_OFFSET);
}

sx += idx_increment;

}



}
}
/**
 * A two-step combo tree driven by keystate[1] and keystate[2]: position 0 branches to 1 or 2, 1 to
 * 3 or 4, and 2 to 5 or 6. Positions 3 to 6 accept no more input until resetTrickQue.
 */
public void setCombo()  {

switch(trick_combo_pos)  {

case 0:
// If both keys are down in one call, both branches run: slots 0 and 1 are both queued and
// trick_combo_pos ends at 2.
if ( engine.keystate[1] == true) {
trick_combo_pos = 1;
setTrick(PPG_ANIM_GRABBING1);
// Only first-level presses call setTrick at once; second-level grabs wait in the queue for
// playTrickQue.
addTrickToQue(0);
}
if ( engine.keystate[2] == true ) {
trick_combo_pos = 2;
setTrick(PPG_ANIM_GRABBING2);
addTrickToQue(1);
}
break;

case 1:
if ( engine.keystate[1] == true  ) {
trick_combo_pos =3;
addTrickToQue(2);
}
if ( engine.keystate[2] == true ) {
trick_combo_pos = 4;
addTrickToQue(3);
}
break;
case 2:
if ( engine.keystate[1] == true) {
trick_combo_pos = 5;
addTrickToQue(4);
}
if ( engine.keystate[2] == true ) {
trick_combo_pos = 6;
addTrickToQue(5);
}
}

}
/**
 * Stops accepting at 63 entries, one short of the array length. Each accepted trick also pushes
 * its icon and score.
 */
public void addTrickToQue(int trick_que_index_) {

if ( trick_que_index < trick_que_id.length-1 ) {
trick_que_id[trick_que_index] = trick_list[trick_que_index_];
trick_que_time[trick_que_index] = trick_time_list[trick_que_index_];
trick_que_index++;
num_tricks_performed++;
addSomeTrickIconToTricks(  trick_que_index_);
}
}
/**
 * Fires eight sparks at 45 degree steps, offset from the player's centre.
 */
public void spawnTrickFeedback() {
Sprite go;
int angle = 0;
for ( int i = 0; i < 8; i++ ) {

go = Engine.instance.initGameObject(ID_LIL_SPARK2, getCenterX()+6, getCenterY()-10, 1, 0);
// The speed is 8 scaled by sin for x and by -cos for y, so angle 0 moves toward smaller y, the
// opposite of the falling direction isFalling tests.
go.xv = Engine.multiFixed(Engine.intToFixed(8),Engine.sin(angle)) ;
go.yv = Engine.multiFixed(Engine.intToFixed(8),-Engine.cos(angle));
go.resetCurrAnim();
angle += 45;
}
}


/**
 * Sparks come first, then setGrabAnim keeps the current angle in the new grab pose.
 */
public void setTrick(int trick_anim_index_) {
spawnTrickFeedback();
setGrabAnim( trick_anim_index_);
}



public void setForwardRotation() {
totalRotationDegrees = 0;
rotation = ROTATION_FORWARDS;
}
public void setBackwardRotation() {
totalRotationDegrees = 0;
rotation = ROTATION_BACKWARDS;
}
/**
 * Only a jumping player whose whole-number part of yv is positive counts; fractional downward
 * speed does not.
 */
public boolean isFalling() {
if ( state == JUMPING  ) {
	if ( Engine.fixedToInt(yv) > 0) return true;
	}
return false;
}
/**
 * Moves one index per call toward index 2, so the pose eases back over several frames instead of
 * snapping.
 */
public void moveFrameToNeutral() {


if ( curr_frame_index < PPG_NEUTRAL_FRAME_INDEX ) {
	curr_frame_index++;
}
if ( curr_frame_index > PPG_NEUTRAL_FRAME_INDEX ) {
	curr_frame_index --;
	}


	updateAnimFrame();
}



public void setSquatFrame() {
	curr_frame_index = PPG_SQUAT_FRAME_INDEX ;
}


public void saveKnockedPos() {
knocked_xpos = x2i();
knocked_ypos = y2i();

}

public void setKnockedPos() {
setPos( knocked_xpos, knocked_ypos);
}


/**
 * Called each frame while knocked over; it returns true once the clock passes MAX_KNOCKED_CLOCK,
 * after already switching back to tile movement.
 */
public boolean doKnockedOverStuff() {

	knocked_over_clock++;
	if (  knocked_over_clock > MAX_KNOCKED_CLOCK ) {
		knocked_over_clock = 0;
		setStateMovingOnTiles();
		return true;
	}
	animate();
	return false;
}



private void setState(int state_)
{
state = state_;

}

public void setStateMovingOnTiles() {
setState(MOVING_ON_TILES);
setMovingAnim();
resetTrickQue();
have_double_jump = true;
trick_stack_ptr = 0;
// -1 matches neither TRICK_ID_ROTATING nor TRICK_ID_GRABBING, so no trick kind is active on the
// ground.
trick_id = -1;
}




public void resetTrickStats(){

	for ( int i =0; i < trick_count_temp.length;i++) {

		trick_count[i] = 0;
		trick_count_temp[i] = 0;
	}
}


public void resetTrickData(){
num_tricks_performed =0;
trick_score = 0;
trick_stack_ptr = 0;
}

public  void setStateJumping() {
setState(JUMPING);
doing_trick = false;
}


/**
 * Drops everything earned in the current air run: trick score, icon stack, multiplier and per-icon
 * counts. It also stores the position for setKnockedPos.
 */
public  void setKnockedState() {
totalRotationDegrees = 0;
setState( KNOCKED_OVER);
setKnockedAnim();
knocked_over_clock = 0;
saveKnockedPos();
resetTrickData();

trick_stack_ptr = 0;
resetMultipliers();

for ( int i =0; i < trick_count_temp.length;i++) {
trick_count_temp[i] = 0;
}
Device.vibrate(200);
}

/**
 * Ending the special and the incomplete-360 check run before the state change; the rail grind is
 * then scored and the combo queue cleared.
 */
public  void setOnRailState() {
endSpecial();
Engine.instance.checkIncomplete360();
setState(MOVING_ONRAILS);
addRailGrindIconToTricks();
resetTrickQue();
have_double_jump = true;
}

/**
 * Only acts while the whole-number part of xv is positive, and zeroes any fractional remainder
 * once it drops to 0 or below.
 */
public void slowdownAndStop(int fixed_xv_delta_) {
	if ( Engine.fixedToInt(xv) > 0 ) {
	xv -= fixed_xv_delta_;
	if ( Engine.fixedToInt(xv) <= 0 ) xv = 0;
	}
}

/**
 * Clamps to MAX_XV, so overshooting by a partial step lands exactly on the cap.
 */
public void speedUp(int fixed_xv_delta_) {
if ( xv < Device.MAX_XV ) {
xv += fixed_xv_delta_;
if ( xv > Device.MAX_XV ) xv = Device.MAX_XV;
}
}
public void slowDown(int fixed_xv_delta_) {
if ( xv > Device.MIN_XV ) {
xv -= fixed_xv_delta_;
if ( xv < Device.MIN_XV ) xv = Device.MIN_XV;
}
}


public void slowDownInAir() {

// Air speed is capped first, then bled by PPG_AIR_FRICTION per call, never going below MIN_XV.
xv = Math.min(xv,Device.MAX_AIR_XV );
if ( xv > Device.MIN_XV ) {
xv -= Device.PPG_AIR_FRICTION;
if ( xv < Device.MIN_XV ) xv = Device.MIN_XV;
}
}



public void getMovingAfterKnock() {
  if ( xv < Device.MIN_XV ) xv = Device.MIN_XV;
}

public void resetVel()
{
xv = Device.MIN_XV;
yv = 0;
}

/**
 * key_released_after_holding is cleared first, so it is true for exactly one call after a held
 * jump key is let go.
 */
public void doKeyControls() {


key_released_after_holding = false;

// Special attack
if ( engine.keystate[13] == true &&  state ==  JUMPING && specialAvailable) {
    startSpecial();
}
// Runs before the else branch below zeroes the timer, which is how the held duration survives into
// keydown_jump_force.
if ( engine.keystate[6] == false  && jump_key_down_timer > 0 ) {
key_released_after_holding = true;
keydown_jump_force = jump_key_down_timer ;
}

if (engine.keystate[4] == true && state == MOVING_ON_TILES) {
speedUp(Device.PPG_ACCELERATION) ;
}


// Holding jump on tiles also accelerates; with keystate[4] also down, speedUp runs twice in that
// call.
if ( engine.keystate[6] == true ) {

	jump_key_down_timer++;
	// clamp at max jump force
	if  ( jump_key_down_timer > JUMP_KEY_PRESS_MAX_TIME) jump_key_down_timer = JUMP_KEY_PRESS_MAX_TIME;
	
	if ( state == MOVING_ON_TILES ) {
	 speedUp(Device.PPG_ACCELERATION);
	} 
} else {
	jump_key_released = true;
	jump_key_down_timer = 0;  // reset on key release
}
}

/**
 * Scales KEYRELEASE_MAX_THRUST by hold/5 in fixed point. For example, a 3-call hold gives 3/5 of
 * the thrust, truncated to an int, and no recorded hold gives 1. keydown_jump_force is not cleared
 * in the shown code, so it keeps the last hold.
 */
public int getKeyReleaseJumpForce() {
if ( keydown_jump_force > 0 ) {
return Engine.fixedToInt( Engine.multiFixed(Engine.divideFixed(Engine.intToFixed(keydown_jump_force) ,Engine.intToFixed(JUMP_KEY_PRESS_MAX_TIME)), Device.KEYRELEASE_MAX_THRUST ));
} 
return 1;
}


/**
 * Starts the spin at index 35, the upright frame in the middle of the rotation anim, so
 * spinForwards and spinBackwards have equal room before wrapping.
 */
public boolean setFlipAnim() {
boolean j = setAnim(PPG_ANIM_BACKFLIP);
curr_frame_index = TRICK_MIDDLE_FRAME;
totalRotationDegrees = 0;
trick_id = TRICK_ID_ROTATING;
doing_trick = true;
return j;
}





public boolean setKnockedAnim() {
return setAnim(PPG_ANIM_KNOCKED);
}

public boolean setJumpAnim() {
return setAnim(PPG_ANIM_JUMP);
}
public boolean setMovingAnim() {
return setAnim(PPG_ANIM_MOVING);
}



public void setGrabState() {
trick_id = TRICK_ID_GRABBING;
doing_trick = true;
}

public boolean setGrabAnim(int anim_index_) {

trick_id = TRICK_ID_GRABBING;
doing_trick = true;
// getRotationAngle reads curr_frame, so it has to be called before setAnim.
int rotation_state_ = getRotationAngle();
setAnim(anim_index_);
// The angle from 0 to 3 selects the matching pose: upright at 180 degrees gives index 2, which is
// frame 45 in grab 1 and maps back to ANGLE_180, so the angle survives chained grabs.
curr_frame_index = rotation_state_ ;
updateAnimFrame();
return true;
}


public void updateScore( int add_score )
{
 score += add_score;
}

/**
 * A multiplier of 0 leaves trick_score unchanged; for example, 1500 with a multiplier of 3 banks
 * 4500. The multiplier is reset after every bank.
 */
public void addTrickScore() {
if ( multiplier > 0 ) trick_score *= multiplier;
score += trick_score;
maxTrickScore = Math.max(maxTrickScore, trick_score);
// Reset multiplier
resetMultipliers();

}
	public void resetScore()
	{
	score = 0;
	}

/**
 * Starts a 60-count flash timer and adds the pickup bonus directly to score, bypassing trick_score
 * and the multiplier.
 */
public void gotPPGLetters() {
hasCollectedPPG = true;
ppg_flash_timer = 60;
score += Device.PPG_PICKUP_BONUS;
showAddedScore(Device.PPG_PICKUP_BONUS);
}

/**
 * Adds 51 fixed-point units of downward speed per call, capped at MAX_YV.
 */
public void addHalfGravity() {
if ( yv < Device.MAX_YV ) {
yv += 51;
if ( yv > Device.MAX_YV ) yv = Device.MAX_YV;
}
}
/**
 * Moves by a third of the velocity, integer-divided in fixed point.
 */
public void moveHalf(){
x += xv/3;
y += yv/3;
}
///////////////////////////////////////
// Special stuff 
////////////////////////////////////////

public void endSpecial(){
// Clears the meter only if the special was actually running; otherwise the meter and availability
// stay as they are.
if ( bulletTime ) {

Engine.instance.special_meter = 0;
specialAvailable = false;
bulletTime = false;
}
}

public void startSpecial() {
bulletTime = true;
}

/**
 * Steps 3 indices backward per call. Starting from the middle at 35, the 12th call reaches -1,
 * which counts one full backward turn, scores it and re-centres at 35.
 */
public boolean spinBackwards() {
int old_index = curr_frame_index;
if (rotation == ROTATION_FORWARDS) setBackwardRotation(); 
curr_frame_index -= CONTROL_ROTATION_SPEED;
totalRotationDegrees += Math.abs(old_index-curr_frame_index);
if ( curr_frame_index < 0 ) {
curr_frame_index = TRICK_MIDDLE_FRAME;
addBackRotIconToTricks();
return true;
}
return false;
}



/**
 * Mirror of spinBackwards. If getCurrAnimLen returns the 72-entry rotation length, the 12th call
 * from 35 reaches 71, passes 70, and counts one forward turn.
 */
public boolean spinForwards() {
int old_index = curr_frame_index;
if ( rotation == ROTATION_BACKWARDS ) setForwardRotation();
curr_frame_index += CONTROL_ROTATION_SPEED;
totalRotationDegrees += Math.abs(curr_frame_index - old_index);
if ( curr_frame_index > getCurrAnimLen()-2 ) {
curr_frame_index = TRICK_MIDDLE_FRAME;
addForwardRotIconToTricks();
return true;
}
return false;
}
public  void resetMultipliers() {
multiplier = 0;
}

public void setTrickIcons( Sprite trick_icons_ ) {
trick_icons = trick_icons_;
}


/**
 * Snapshots the spin state into the prev_* fields that setRotationData reads when the grab queue
 * finishes.
 */
public void saveRotationData() {
prev_doing_trick = doing_trick ;
prev_rotation = rotation;
prev_rot_frame_index = curr_frame_index;
prev_trick_id = trick_id;
prev_frame = curr_frame;
}

/**
 * Restores either the spin or the plain jump after grabs. While a grab anim is active,
 * curr_frame_index holds the angle from 0 to 3, which must be read before setAnim replaces it.
 */
public void setRotationData() {

if ( prev_doing_trick == true ) {
prev_doing_trick = false;

// the grab anim's frame index holds the rotation angle
int prev_anim = curr_frame_index;
setAnim(PPG_ANIM_BACKFLIP);
doing_trick = true;
trick_id = prev_trick_id;
rotation = prev_rotation;

// Example: backward at ANGLE_180 resumes at index 17, frame 19; forward at the same angle resumes
// at index 52, also frame 19.
if ( rotation == ROTATION_BACKWARDS ) {
switch (prev_anim) {
case ANGLE_0:
curr_frame_index = ANGLE0_LEFT_BACK_ROT_INDEX;
break;
case ANGLE_90:
curr_frame_index = ANGLE90_LEFT_BACK_ROT_INDEX;
break;
case ANGLE_180:
curr_frame_index = ANGLE180_LEFT_BACK_ROT_INDEX;
break;
case ANGLE_270:
curr_frame_index = ANGLE270_LEFT_BACK_ROT_INDEX;
break;
}
} else {
switch (prev_anim) {
case ANGLE_0:
curr_frame_index = ANGLE0_LEFT_FORWARD_ROT_INDEX;
break;
case ANGLE_90:
curr_frame_index = ANGLE90_LEFT_FORWARD_ROT_INDEX;
break;
case ANGLE_180:
curr_frame_index = ANGLE180_LEFT_FORWARD_ROT_INDEX;
break;
case ANGLE_270:
curr_frame_index = ANGLE270_LEFT_FORWARD_ROT_INDEX;
break;
}
}
updateAnimFrame();
} else {
// A player who was not spinning when the snapshot was taken drops back to the plain jump anim from
// its start.
setStateJumping();
setJumpAnim();
resetCurrAnim();
}
}


/**
 * Called once per frame during grabs; it returns true on the call where the current slot's time
 * runs out.
 */
public boolean playTrickQue() {


	
// The current slot's time is decremented before the comparison. Advancing moves to the next queued
// grab; after the last slot, the queue is cleared and the saved spin restored.
if ( --trick_que_time[curr_que_trick_index] <= 0 ) {
if ( curr_que_trick_index < trick_que_index-1 ) {
curr_que_trick_index++;
spawnTrickFeedback();
setTrick(trick_que_id[curr_que_trick_index]);
} else {
resetTrickQue();
setRotationData();
}
return true;
}
return false;

}

/**
 * Switches on the displayed frame number, not the index: frames 1 to 3 and 33 to 35 are upright, 4
 * to 13 are 90 degrees, 14 to 22 are 180 and 23 to 32 are 270, and the grab poses are grouped the
 * same way.
 */
public int getRotationAngle() {
switch ( curr_frame ){

case PLAYER_TRICK_1_FRAME_INDEX:
case PLAYER_TRICK_2_FRAME_INDEX:
case PLAYER_TRICK_3_FRAME_INDEX:
case PLAYER_TRICK_4_FRAME_INDEX:
case PLAYER_TRICK_5_FRAME_INDEX:
case PLAYER_TRICK_6_FRAME_INDEX:
	return ANGLE_0;
case 1:
case 2:
case 3:
case 33:
case 34:
case 35:
	return ANGLE_0;

case 4:
case 5:
case 6:
case 7:
case 8:
case 9:
case 10:
case 11:
case 12:
case 13:

case 44:
case 47:
case 50:
case 53:
case 56:
case 59:

  return ANGLE_90;
case 14:
case 15:
case 16:
case 17:
case 18:
case 19:
case 20:
case 21:
case 22:

case 45:
case 48:
case 51:
case 54:
case 57:
case 60:

  return ANGLE_180;

case 23:
case 24:
case 25:
case 26:
case 27:
case 28:
case 29:
case 30:
case 31:
case 32:

case 46:
case 49:
case 52:
case 55:
case 58:
case 61:

  return ANGLE_270;

}

// Any other frame, such as the moving or knocked frames, is treated as ANGLE_0.
return 0;
}




}
