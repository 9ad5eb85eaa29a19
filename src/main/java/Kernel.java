/*
 * Runs a small management game on a full-screen canvas: the player spends money on buildings,
 * staff, mascots and adverts that raise visitor capacity and mood, and wins once money reaches a
 * per-difficulty target. A worker thread started from showNotify runs run(), which steps a numeric
 * state machine (state for screens, gamestate for sub-screens while playing), ticks the economy
 * through CalcData about once per simulated second, then repaints and spins until paint clears
 * WaitPaint. paint dispatches on the same state fields to draw each screen. Key callbacks mostly
 * just record curkey, moveCursor, oneCursor or wait_key for the loop to consume on its next step.
 * Nearly all data, including loop counters and scratch values, is static and shared by both
 * threads, and progress is kept in record stores named "game" and "para".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the canvas, as the Runnable for the game loop and as the CommandListener for the name
 * and phone TextBox.
 */
public class Kernel extends FullCanvas implements Runnable, CommandListener {

	/**
	 * Resource names are prefixed with /res, so "/title.png" loads "/res/title.png"; any failure
	 * prints the name and returns null to the caller.
	 */
	public static Image LoadImage(String imgname) {
		try {
			return Image.createImage("/res" + imgname);
		} catch (Exception e) {
			System.out.println("img error: " + imgname);
		}

		return null;
	}

	/**
	 * Builds a fresh player for the MIDI resource on every call; a loop count of -1 repeats it
	 * without end, and realize is done here so a later start has less to prepare. If creation
	 * throws, m_player keeps its old player; if a later step throws, it holds the new one
	 * unrealized.
	 */
	private void initSound() {
		try {
			InputStream is = this.getClass().getResourceAsStream("/res/music.mid");
			m_player = Manager.createPlayer(is, "audio/midi");
			m_player.setLoopCount(-1);
			m_player.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Taken from the Graphics of each paint; DrawField uses it to draw the nurse mirrored with
	 * FLIP_HORIZONTAL.
	 */
	static DirectGraphics dg;

	/**
	 * Raw key codes compared with the value given to keyPressed. Several share a value, -7 for the
	 * soft keys, menu and cancel and 5 for dial and OK, so a test on any of those names matches
	 * the same code.
	 */
	private static final byte
		DEVICE_LSK=-7,
		DEVICE_RSK=-7,
		DEVICE_OK1=-6,
		DEVICE_DIAL=5,
		DEVICE_OK=-5,
		KEY_MENU_OK_2=-6,
		KEY_MENU=-7,
		KEY_MENU_OK=5,
		KEY_MENU_OK_1=-5,
		KEY_CANCEL=-7,
		KEY_UP=50,
		KEY_DOWN=56,
		KEY_LEFT=52,
		KEY_RIGHT=54;

	/**
	 * Ticks left with no visitors before CalcData reports bankruptcy with -1; DrawMainMenu sets it
	 * back to 5.
	 */
	static int timecount=5;
	
	/**
	 * One BORDER_COLOR value per cell of the 130x60 dialog box, drawn with alpha by DrawBorder
	 * when its flag is true.
	 */
	static int[] maskArray;

	/* 对话框信息 */
	static final int BorderWidth = 130;
	static final int BorderHeight = 60;
	/**
	 * ARGB with alpha byte 0x1C, so the box fill is a faint grey over what is behind it when
	 * drawRGB processes alpha.
	 */
	private final static int BORDER_COLOR = 0x1CCCCCCC;

	static int GIRL_NUM=0;
	
	/**
	 * Fixed design area every screen is laid out in; the constructor centres it on the real canvas
	 * through GAME_LEFT and GAME_TOP.
	 */
	public static final int GAME_WD = 176, GAME_HI = 208;
	/**
	 * Actual canvas size, read once in the constructor.
	 */
	private static int CANV_WD, CANV_HI;
	/**
	 * Number of deskSpot entries DrawDesks draws, 3 to 8, recalculated in run from the visitor
	 * count.
	 */
	static int deskCount;


	/**
	 * Sets the starting loop state and centring offsets, builds the dialog mask, reads the saved
	 * settings, prepares music and makes this canvas current. stop and act_stop start true, so no
	 * loop runs until showNotify sees the canvas shown and starts the thread.
	 */
	public Kernel(SMIDlet main) {
		state = 0;
		oldstate = -1;
		gamestate = 0;
		stop = true;
		SMIDlet.act_stop = true;
		pMain = main;
		deskCount=0;
		CANV_WD = this.getWidth();
		CANV_HI = this.getHeight();

		// The offsets centre the 176x208 area: a 240x320 canvas gives GAME_LEFT 32 and GAME_TOP
		// 56, and a canvas smaller than the area gives negative offsets.
		GAME_LEFT = ((CANV_WD - GAME_WD) >> 1);
		GAME_TOP = ((CANV_HI - GAME_HI) >> 1);

		// FontSize is the line height used by every text layout below.
		DefaultFont = FONT_SYS;
		FontSize = DefaultFont.getHeight();
		FontWidth = DefaultFont.getSize();
		WaitPaint = false;
		wait_key=false;
		Gaming=false;
		imgTitle = LoadImage("/first.png");
		
		maskArray = new int[BorderWidth*BorderHeight];
		for(int i=0;i<maskArray.length;i++)
			maskArray[i] = BORDER_COLOR;
		
		// readPara fills thisScore, KingName and MobileNo from the "para" store; if that fails
		// they keep their current values.
		readPara();
		initSound();
		SMIDlet.disp.setCurrent(this);// 设置Display
	}

	/**
	 * Sets stop so run returns at the top of its next pass; goExit makes that pass call
	 * notifyDestroyed first.
	 */
	private static void Exit() {
		stop = true;
		SMIDlet.goExit = true;
	}

	private static byte[] SoundData;

	/**
	 * Eight desk positions relative to the game origin; each deskSpot entry indexes both arrays
	 * together.
	 */
	private static int[] deskX={102,81,39,14,42,62,84,105};
	private static int[] deskY={45,48,53,46,113,103,108,98};
	/**
	 * Scratch spot index shared by DrawDesks and the desk shuffle in run.
	 */
	static int k=0;
	/**
	 * Chosen spots for the current desks; only the first deskCount entries, at most 8, are read,
	 * and spots may repeat since each is drawn at random.
	 */
	static int[] deskSpot={0,0,0,0,0,0,0,0,0};
	/**
	 * Visitor count capped at 900 before it sets deskCount.
	 */
	static int person2=0;
	static final int BLOCKSIZE=16;
	
	/**
	 * Draws num desks from deskSpot using 26x27 cells of imgAllMan. Spots 4 to 7 use column k-4 of
	 * row 0. Spots 0 to 3 use column k%2+5 and row k/2, so spot 3 uses column 6, row 1, which is a
	 * sheet offset of -156, -27.
	 */
	private static void DrawDesks(Graphics g,int num)
	{
		System.out.println("animation"+animation);
		// Entries come from getRandValue(8), so one of the two branches handles each desk.
		for(int i=0;i<num;i++){
			k=deskSpot[i];
			if(k>3){
				// The clip is the 26x27 cell at the spot, so the sheet drawn at a negative offset
				// shows only the chosen frame.
				setSubClip(g ,  GAME_LEFT+deskX[k] ,  GAME_TOP+deskY[k],26,27);
				g.drawImage(imgAllMan, GAME_LEFT+deskX[k]-(k-4)*26,  GAME_TOP+deskY[k], 20);
			}else if(k<4){
				setSubClip(g ,  GAME_LEFT+deskX[k] ,  GAME_TOP+deskY[k],26,27);
				g.drawImage(imgAllMan, GAME_LEFT+deskX[k]-(k%2+5)*26,  GAME_TOP+deskY[k]-(k/2)*27, 20);
			}
		}		
		
		// Restores the clip to the whole game area for the drawing that follows.
		setSubClip(g , GAME_LEFT ,GAME_TOP,GAME_WD,GAME_HI);
	}
	
	/**
	 * Fills the design area with the pale background colour; sx and sy are not used.
	 */
	private static void DrawBG(Graphics g,int sx,int sy) {
			// 画背景
				g.setColor(0xFFEB90);
				g.fillRect(0, 0, GAME_WD,GAME_HI);		
	}
	/**
	 * Draws the playing field bottom layer first: scrolled background, door animation, rooms by
	 * owned tier, staff, desks, the nurse's walk, the active mascot's portrait and speech, then
	 * the status bar. It moves GAME_LEFT and GAME_TOP as scratch positions and, when the gamestate
	 * test passes, leaves both at 0, so drawing after it uses the origin.
	 */
	private static void DrawField(Graphics g){
		if(gamestate==0 || gamestate==26 || gamestate==37){
			// The background is shifted left by mapleft, the horizontal scroll set in GameRun.
			g.drawImage(imgTitle,  GAME_LEFT-mapleft, 0, 20);			
			//门
			switch(animation%16){
			case 0:
			case 1:
			case 2:
			case 3:
				setSubClip(g ,  122 ,0,22,43);
				g.drawImage(imgDoor,  78 , 0, Graphics.TOP
						| Graphics.LEFT);	
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 12:
			case 13:
			case 14:
			case 15:
				setSubClip(g ,  122 ,0,22,43);
				g.drawImage(imgDoor,  100 , 0, Graphics.TOP
						| Graphics.LEFT);	
				break;
			case 8:				
			case 9:	
			case 10:	
			case 11:
				setSubClip(g ,  122 ,0,22,43);
				g.drawImage(imgDoor,  122 , 0, Graphics.TOP
						| Graphics.LEFT);	
				break;	
			}
			setSubClip(g , GAME_LEFT ,GAME_TOP,GAME_WD,GAME_HI);
					if(person>=0)
					{
						setSubClip(g , GAME_LEFT ,GAME_TOP,GAME_WD,GAME_HI);
						GAME_TOP=10;
					}
					person2 = person;
					if(person2>=900){
						person2=900;
					}					
							GAME_TOP=0;
					// Each room kind has three tiers in building[]; owning the top tier draws
					// nothing here, otherwise the middle tier's image wins over the basic one.
					// Tiers 3 to 5 are handled here.
					if(building[5]<=0){
							if(building[4]>0){
							g.drawImage(Img_A_injection_R, 0,  GAME_TOP+12, 
									Graphics.TOP | Graphics.LEFT);
						}else if(building[3]>0){
							g.drawImage(Img_I_injection_R, 0,  GAME_TOP+12, 
									Graphics.TOP | Graphics.LEFT);
						}
					}
					// Hiring man[3] adds the training image along the bottom edge.
					if(man[3]>0){
						g.drawImage(imgTraining,  0,  GAME_HI-imgTraining.getHeight(), 
								Graphics.TOP | Graphics.LEFT);
					}
					// Tiers 6 to 8, with the same tier rule as above.
					if(building[8]<=0){
							if(building[7]>0){
							g.drawImage(Img_A_hairDressing_R, 0,  GAME_TOP+70, 
									Graphics.TOP | Graphics.LEFT);
						}else if(building[6]>0){
							g.drawImage(Img_I_hairDressing_R, 0,  GAME_TOP+70, 
									Graphics.TOP | Graphics.LEFT);
						}					
					}
					// This staff sprite is cell column 2, row 1 of the 26x27 sheet, hence the
					// offsets -52 and -27.
					if(man[2]>0){
						GAME_LEFT=146;
						GAME_TOP=73;
						setSubClip(g , GAME_LEFT ,GAME_TOP,26,27);
						g.drawImage(imgAllMan,  GAME_LEFT-52,  GAME_TOP-27, 20);
						GAME_LEFT=0;
						GAME_TOP=0;
					}					
					// Tiers 0 to 2 sit in the bottom-right corner; both images are placed using
					// the basic image's size.
					if(building[2]<=0){
							if(building[1]>0){
							g.drawImage(Img_A_consulting_R,  GAME_WD-Img_I_consulting_R.getWidth(),  
									GAME_TOP+GAME_HI-Img_I_consulting_R.getHeight(), 
									Graphics.TOP | Graphics.LEFT);
						}else if(building[0]>0){
							g.drawImage(Img_I_consulting_R,  GAME_WD-Img_I_consulting_R.getWidth(),  
									GAME_TOP+GAME_HI-Img_I_consulting_R.getHeight(), 
									Graphics.TOP | Graphics.LEFT);
						}				
					}							
					if(building[11]<=0 && building[10]<=0 && building[9]<=0){
						tmpint2=animation%110;
						setSubClip(g , GAME_LEFT-mapleft-15+(tmpint2+15) ,GAME_TOP+110+(tmpint2-10),9,22);
					}
					GAME_LEFT=-15;
					// Cabinets use tiers 9 to 11 with the same rule: tier 11 draws nothing, tier
					// 10 the upgraded image, tier 9 the basic one.
					if(building[11]>0){
						tmpint2=1;
						while(tmpint2<4){
							tmpint2++;
						}
					}else if(building[10]>0){
						tmpint2=1;
						while(tmpint2<4){
							g.drawImage(Img_A_cabinet,  GAME_WD-Img_A_cabinet.getWidth(),  
									GAME_TOP+(102-58), 
									Graphics.TOP | Graphics.LEFT);
							tmpint2++;
						}
					}else if(building[9]>0){
						tmpint2=1;
						while(tmpint2<4){
							g.drawImage(Img_I_cabinet,  GAME_WD-Img_I_cabinet.getWidth(),  
									GAME_TOP+(102-58), 
									Graphics.TOP | Graphics.LEFT);
							tmpint2++;
						}
					}	
					GAME_LEFT=0;
					// Sheet cell column 3, row 1.
					if(man[1]>0){
						GAME_LEFT=133;
						GAME_TOP=66;
						setSubClip(g , GAME_LEFT ,GAME_TOP,26,27);
						g.drawImage(imgAllMan,  GAME_LEFT-78,  GAME_TOP-27, 20);
						GAME_LEFT=0;
						GAME_TOP=0;
					}	
					
					DrawDesks(g,deskCount);
					
					// The nurse walks a 140-frame loop. For frames 0 to 69, tmpint runs -50 to 19
					// and the mirrored sprite moves 1.5 px right and 0.5 px down per step, from
					// (65, 60) to (168, 94); frames 70 to 139 walk back from (175, 95) using sheet
					// cells 0 and 1 of row 1, alternating by animation parity.
					if(man[0]>0){
						GAME_TOP=85;
						tmpint2=animation%140;
						GAME_LEFT=140;
						if(tmpint2 < 70){
							int tmpint=tmpint2-50;
							setSubClip(g , GAME_LEFT+tmpint+(tmpint>>1) ,GAME_TOP+(tmpint>>1),26,27);
							dg.drawImage(imgNurse[animation&1], GAME_LEFT+tmpint+(tmpint>>1),
									 GAME_TOP+(tmpint>>1), 
									20,DirectGraphics.FLIP_HORIZONTAL);
											
						}else if(tmpint2 < 140){
							int tmpint=tmpint2-70;
							GAME_TOP=95;
							GAME_LEFT=175;
							setSubClip(g , GAME_LEFT-tmpint-(tmpint>>1) ,GAME_TOP-(tmpint>>1),26,27);
							g.drawImage(imgAllMan, GAME_LEFT-tmpint-(tmpint>>1)-(animation&1)*26,  GAME_TOP-(tmpint>>1)-27, 
									Graphics.TOP | Graphics.LEFT);
						}
						
						GAME_LEFT=0;
						GAME_TOP=0;
									
					}
					
					// Only the first mascot whose counter is above 7 is shown, which covers the
					// first three ticks after hiring since GirlTime is 10 and CalcData counts down
					// once a tick. Her portrait is column i of the 120 px wide cells in imgGirl.
					for(i=0;i<girl.length;i++){
						if(girl[i]>7){
							setSubClip(g , GAME_LEFT ,GAME_TOP,GAME_WD,GAME_HI);
							Kernel.tmpint=i;
							g.setClip((GAME_LEFT+GAME_WD-120)/2, GAME_TOP,120,130);
							g.drawImage(imgGirl, (GAME_LEFT+GAME_WD-120)/2-Kernel.tmpint*120, GAME_TOP, 20);
							g.setClip(GAME_LEFT, GAME_TOP,GAME_WD,GAME_HI);
							if(InfoLines!=null){
								// The speech box sits 2 px above the bottom and text is centred in
								// 45 px: two lines at FontSize 12 start (45 - 26) >> 1 = 9 px
								// lower.
								ty=GAME_TOP+GAME_HI-2-BorderHeight;
								Kernel.DrawBorder(g, GAME_LEFT+2, ty,false);
								ty+=(45-(InfoLines.size() * (FontSize + 1)))>>1;
								for (j = 0; j < InfoLines.size(); j++)
								{
									g.drawString(InfoLines.elementAt(j).toString(), GAME_LEFT+4, ty, 20);
									ty += (FontSize + 1);
								}
							}							
							break;
						}
					}
			// Status bar icons for visitors, mood and money, cut from imgIcon by clip and offset.
			setSubClip(g , GAME_LEFT+7 ,GAME_TOP+1,15,10);
			g.drawImage(imgIcon, GAME_LEFT+7-20*26, GAME_TOP+1, 20);
			setSubClip(g , GAME_LEFT+65 ,GAME_TOP+1,10,10);
			g.drawImage(imgIcon, GAME_LEFT+65-20*25, GAME_TOP+1-10+10, 20);
			setSubClip(g , GAME_LEFT+115 ,GAME_TOP+1,10,9);
			g.drawImage(imgIcon, GAME_LEFT+115-20*26+10, GAME_TOP+1, 20);
			
			// The visitor figure includes the bonus of the first active advert, ADData times (10 -
			// |10 - AD|) / 10. A new advert at AD 20 adds 0, AD 15 adds half and AD 10 the full
			// ADData, so the bonus rises and falls as CalcData counts AD down; the sum is then
			// clamped to 0 and getMaxPerson().
			tmpint=person;
			for(i=0;i<AD.length;i++){
				if(AD[i]>0){
					int adman=(10-Math.abs(10-AD[i]));
					adman=ADData[i]*adman/10;
					tmpint+=adman;
					break;
				}
			}
			if(tmpint<0)
				tmpint=0;
			else if(tmpint>getMaxPerson())
				tmpint=getMaxPerson();
			// Visitors and capacity are both shown divided by 5, so a capacity of 150 reads 30.
			int manNumber=getMaxPerson()/5;
			DrawNum(g,tmpint/5,GAME_LEFT+22,GAME_TOP+2,true);
			g.setColor(0xFEFB00);
			g.drawString("/", GAME_LEFT+22+16+3, GAME_TOP+2, Graphics.TOP | Graphics.LEFT);
			DrawNum(g,manNumber,GAME_LEFT+22+24,GAME_TOP+2,true);
			// Mood of 0 to 9999 reads 0 to 99.
			DrawNum(g,mood/100,GAME_LEFT+77,GAME_TOP+2,true);
			DrawNum(g,money,GAME_LEFT+127,GAME_TOP+2,true);
			// Elapsed ticks, right-aligned to the bottom-right corner.
			DrawNum(g,AllTime,GAME_LEFT+GAME_WD,GAME_TOP+GAME_HI-10,false);
			setSubClip(g , 0, 0,CANV_WD,CANV_HI);//画控制按钮
			// Subtraction binds before >>, so x is (GAME_WD - width) / 2, which centres the
			// soft-key strip; the same form recurs below.
			g.drawImage(	imgYesNo ,  GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight()
	, 	Graphics.TOP | Graphics.LEFT);
			setSubClip(g , 0, 0,CANV_WD,CANV_HI);
		}
		// Leaves the clip on the design area for DrawGame.
		g.setClip(0, 0,GAME_WD,GAME_HI);
		
	}

	
	/**
	 * Runs one economy tick and returns -1 on bankruptcy, else 0. Order matters: mood is updated
	 * first, the mood band sets the visitor trend, visitors are clamped to capacity, then the
	 * first active advert adds its bonus and counts down, and only that total drives the
	 * no-visitor countdown and income.
	 */
	private static int CalcData()
	{
		int oldmood=mood;
		// Mood falls 34 a tick on its own; each active mascot adds her GirlData and uses one tick
		// of her counter.
		mood=mood-34;
		for(i=0;i<girl.length;i++){
			if(girl[i]>0){
				mood+=GirlData[i];
				--girl[i];
			}
		}
		if(mood<0)
			mood=0;
		else if(mood>9999)
			mood=9999;
		// Mood bands: below 5000, visitors drop by 10 per tick; at 5000 and above, they rise by
		// 10. NoteIndex is set only when mood crosses into a band (tested against oldmood), so each
		// mood message shows once per crossing, through MoodStr[NoteIndex-10] in GameRun. At the
		// base rate of -34, a starting mood of 6000 falls below 5000 after 30 ticks.
		if(mood<4000){
			person=person-10;
			if(oldmood>=4000)
				NoteIndex=10;
		}
		else if(mood<5000){
			person=person-10;
			if(oldmood>=5000)
				NoteIndex=11;
		}else if(mood>=9100){
			person=person+10;
			if(oldmood<9100)
				NoteIndex=14;
		}
		else if(mood>=7100){
			person=person+10;
			if(oldmood<7100)
				NoteIndex=13;
		}else{
			person=person+10;
			if(oldmood<5000)
				NoteIndex=12;
		}
		// Reaching capacity arms AlarmPerson once; run shows the capacity note and moves it to 2
		// so the note is not repeated.
		if(person<0)
			person=0;
		else if(person>=getMaxPerson())
		{
			person=getMaxPerson();
			if(AlarmPerson==0)
				AlarmPerson=1;
		}
			
		tmpint=person;
		for(i=0;i<AD.length;i++){
			if(AD[i]>0){
				int adman=(10-Math.abs(10-AD[i]));
				adman=ADData[i]*adman/10;
				tmpint+=adman;
				AD[i]--;
				break;
			}
		}
		// AlarmPerson returns to 0 whenever the total is below capacity and not negative, so the
		// note can show again the next time capacity is hit.
		if(tmpint<0)
			tmpint=0;
		else if(tmpint>=getMaxPerson())
		{
			tmpint=getMaxPerson();
			if(AlarmPerson==0)
				AlarmPerson=1;
		}
		else
			AlarmPerson=0;
		// Each tick with no visitors uses one of timecount's five; only DrawMainMenu restores it.
		if(tmpint<=0){
			timecount--;
			if(timecount==0)
				return -1;
		}
		
		// Income depends on level in integer steps: with 150 visitors, level 0 gives 150 / 10 * 4
		// = 60, level 1 gives 150 * 8 / 100 * 4 = 48 and level 2 gives 150 * 6 / 100 * 4 = 36.
		if(level==0)
			money+=(tmpint/10*4);
		else if(level==1)
		{
			money+=(tmpint*8/100*4);
		}
		else if(level==2)
		{
			money+=(tmpint*6/100*4);
		}
		return 0;
	}
	
	/**
	 * Picks a random event and applies it, drawing again until one is accepted. EventIndex is
	 * 1-based into EventStr, and run reads EventIndex, EventMoney and EventMan afterwards to build
	 * the message.
	 */
	private static void DoEvent()
	{
		boolean eventdone=false;
		while(!eventdone){
			EventIndex=getRandValue(EventStr.length)+1;
			tmpint=1;
			// For events 1 to 4, having the staff member with the same index halves the chance:
			// getRandValue(2) must return 1 or the draw is repeated.
			if(EventIndex-1<4 && man[EventIndex-1]>0)
				tmpint=getRandValue(2);
			if(tmpint==1){
				// Events 1 to 10 change money: 7 and 8 give a fixed 100 and 500, the rest a
				// percentage of current money, so event 4 at 2000 money adds 2000 * -20 / 100 =
				// -400.
				if(EventIndex-1<EventResult.length)
				{
					if(EventIndex==7)
						EventMoney=100;
					else if(EventIndex==8)
						EventMoney=500;
					else
						EventMoney=money*EventResult[EventIndex-1]/100;
					money+=EventMoney;
					eventdone=true;
				}else if(EventIndex-1<EventResult.length+2){
					int cnt=0;
					for(i=0;i<man.length;i++){
						if(man[i]>0)
							cnt++;
					}
					if(cnt>0){
						tmpint=getRandValue(cnt);
						cnt=0;
						for(i=0;i<man.length;i++){
							if(man[i]>0){
								if(cnt==tmpint){
									man[i]=0;
									EventMan=i;
									break;
								}
								cnt++;
							}
						}
						eventdone=true;
					}
				}else if(EventIndex-1==EventResult.length+2){
					int cnt=0;
					for(i=0;i<man.length;i++){
						if(man[i]>0)
							cnt++;
					}
					if(cnt<4)
						eventdone=true;
				}
				else
					eventdone=true;
			}	
		}		
	}
	
	/**
	 * Game loop on its own thread. Each pass checks stop, runs an economy tick when due, takes one
	 * state-machine step, repaints and waits for paint, then sleeps to fill waitTime; the step
	 * taken sets waitTime, so each state chooses its own frame length.
	 */
	public void run() {
		while (true) {
			// hideNotify or Exit sets stop. The thread sets act_stop before leaving so showNotify
			// knows it may start a new one, and goExit also ends the MIDlet.
			if (stop) {
				SMIDlet.act_stop = true;
				if (SMIDlet.goExit)
					pMain.notifyDestroyed();
				return;
			}
			
			// Frame start time, used after the repaint to sleep only the remainder of waitTime.
			timeMillis = System.currentTimeMillis();
			// The economy advances only on the plain field with no reveal running. second gains
			// waitTime per frame, so at 130 ms a tick comes about every 8 frames: 8 * 130 = 1040,
			// leaving 40.
			if(state==40 && gamestate==0 && ClipIn==0){
				if(second >1000){
					second -=1000;
					// Winning is tested before any tick: it swaps in the victory images, scores
					// the game and shows a note that leads to state 45. Once state leaves 40 this
					// block stops running.
					if(money>=PassMoney[level]){
						imgTitle=null;
						imgGirl=null;
						System.gc();
						imgTitle=LoadImage("/yh.png");
						imgStar=LoadImage("/star.png");
						thisScore=CalcScore();
						animation=0;
						ShowNote("恭喜您,您的资金已经超过"+PassMoney[level]+"G!",-1, 45);
						repaint();
					}else if(AlarmPerson==1){
						ShowNote("就医宠物已经达到最高，请增加新的设备。",-1, 40);
						AlarmPerson=2;
					}else{	
						// Bankruptcy: the menu images are reloaded and the note returns to the
						// title menu, state 3.
						if(CalcData()==-1)
						{		imgTitle=null;
								imgGirl=null;
								Gaming=false;
								System.gc();
								imgTitle=LoadImage("/title.png");
								imgBack=LoadImage("/back.png");
								thisScore=0;
								ShowNote("很遗憾,由于没有人光顾你的宠物医院,您破产了!",-1, 3);
								repaint();
						}
						else
						{
							// Every 30th tick raises a random event. Money events append the
							// absolute amount, and staff-leave events put the staff name first,
							// found through Menu1_3[EventMan].
							AllTime++;
							if(AllTime%30==0){
								DoEvent();
								gamestate=1;
								String tmpstr=EventStr[EventIndex-1];
								if(EventIndex-1<EventResult.length)
									tmpstr=tmpstr+Math.abs(EventMoney)+"G";
								else if(EventIndex-1<EventResult.length+2)
									tmpstr=MenuName[Menu1_3[EventMan]]+tmpstr;
								ShowNote(tmpstr,-1, 40);
							}
						}							
					}
				}
			}
			System.out.println(state);
			// Each case takes one step and sets waitTime, the minimum length of this frame in
			// milliseconds.
			switch (state) {
			// The first pass only records oldstate and yields; the second allocates the game
			// arrays, commands and random source, loads the logo and holds it for 2500 ms.
			case 0:
				if(oldstate!=0){
					oldstate=0;
					waitTime=1;
					break;
					}
				building=new byte[12];
				girl=new byte[5];
				man=new byte[4];
				AD=new byte[4];
				thisScore=0;
				// Rows that fit on a dialog page: with FontSize 12, (208 - 32) / 13 = 13.
				LinePerPage = (GAME_HI - (FontSize + 20)) / (FontSize + 1);
				curkey = 0;
				thisTurn=-1;

				KingName="";
            	
            	Clip_SX=GAME_LEFT;
            	Clip_SY=GAME_TOP;
        		Clip_WD=GAME_WD;
        		Clip_HI=GAME_HI;
            	menusel=0;
            	maxmenu=MainStr.length;
            	rand=new Random();
				CmdOK = new Command("确定", Command.OK, 1);
		    	CmdCancel = new Command("返回", Command.CANCEL, 1);

				imgTitle = null;
				imgTitle = LoadImage("/logo.png");
				imgBird = LoadImage("/logohuo.png");
				state = 1;
				percent = 0;
				waitTime = 2500;
				break;
			// Moves straight to loading; oldstate 1 makes state 100 treat its next pass as the
			// first.
			case 1:				
				waitTime = 1;
				state = 100;
				oldstate=1;
				break;
			// Title menu. oldstate 2 is set only at the end of loading, so with sound on the music
			// starts once when the menu first appears.
			case 3:
				if(oldstate==2 && Snd){
					try{
						m_player.close();
						initSound();
						m_player.start();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// Title frame counter, kept below 2^22.
				tmpint2++;
				if(tmpint2>(1<<22)-1)		{
					tmpint2=0;
				}
				oldstate=3;
				
				waitTime = 2;
				break;
			// Scrolling text: infoTop is a pixel offset that grows 1 per 100 ms frame, plus 3 more
			// while down is pressed.
			case 4:
			case 16:
				oldstate=state;
				if(oneCursor == 2 || moveCursor == 2)
				{
					infoTop+=3;
					oneCursor = 0;
				}
				waitTime = 100;				
				infoTop++;
				// Ends once the last line has risen past the top margin: with 10 lines of 13 px
				// this is infoTop 208 - 30 + 130 = 308. State 16 also ends on cancel and goes to
				// nextState; state 4 saves the settings and shows the end screen.
				if (infoTop-GAME_HI + 30 >= (InfoLines.size() * (FontSize + 1))
						||(state==16&&curkey==KEY_CANCEL)) {
						waitTime = 1;
					if(state==16)
					{
						state=nextState;
						wait_key=false;
					}
					else
					{
						imgTitle=null;
						imgTitle=LoadImage("/end1.png");
						savePara();
						state = 5;
					}
					infoTop = 0;
					curkey = 0;
				}
				break;
			// Dialog states. Entering one arms wait_key so a key press ends it; states 17 and
			// above may also end on a timer kept in looptime, where -1 means wait for a key only.
			case 9:
			case 17:
				
			case 18:
			case 19:
				waitTime=100;
				if(oldstate!=state && state!=8)
					wait_key=true;		
				oldstate=state;
				// looptime counts 100 ms frames, so a loop of 3000 in ShowNote gives 30 frames; -1
				// never reaches 0 because it is only decremented while above 0.
				if(looptime>0 && state>=17)
					--looptime;
				
				// States 9 and 17 scroll by line. A single press moves at once, while a held key
				// moves every second frame as keyLoopCount toggles between 0 and 1.
				if(state<=17){
					
					tmpint=0;
					
					if(oneCursor!=0){
						tmpint=oneCursor;
						oneCursor=0;
						keyLoopCount = 0;
					}
					else if(moveCursor!=0){	
						keyLoopCount = (keyLoopCount + 1) & 1;
						if(keyLoopCount==0)
							tmpint=moveCursor;
					}
					
					if(tmpint<0){
						if (infoTop > 0)
							--infoTop;
					}
					else if(tmpint>0){
						// infoTop stops once the last page is showing; state 9 treats its text as
						// 10 lines long.
						if (infoTop + (state==8?(LinePerPage - 1):LinePerPage) <(state==9?10:InfoLines.size()))
							++infoTop;
					}					
				}
				
				// Leaves when the timer runs out or a key cleared wait_key. State 9 goes to 24
				// while thisTurn is negative, else resets thisTurn and goes to the title menu; the
				// others go to nextState.
				if ((state>=17&&looptime == 0) ||wait_key==false) {
					if(state==9)
					{
						if(thisTurn<0)
							state=24;
						else
						{
							thisTurn=-1;
							state=3;
						}
					}
					else
						state=nextState;
					wait_key=false;
					waitTime = 1;
					curkey = 0;
				}
				break;
			// States 11 and 14 idle while the TextBox is on screen; commandAction changes state.
			case 11:
			case 14:
				waitTime=120;
				oldstate=state;
				break;
			// Victory screen: the first pass arms wait_key, then the star animates until any key
			// clears it, after which the title images are reloaded and the menu shown.
			case 45:
				waitTime = 100;
				if(oldstate!=45){
					wait_key = true;
					oldstate = 45;
					break;
				}
				if (wait_key) {
					animation++;
					if(animation>(1<<30)-1)		{
						animation=0;
					}
					break;
				} else {
					imgTitle=null;
					Gaming=false;
					System.gc();
					imgTitle=LoadImage("/title.png");
					imgBack=LoadImage("/back.png");
					state = 3;
				}
				break;
			case 12:
				{
				// Shows the story text with the target from PassMoney and the player's name, then
				// goes to state 13.
				tmpint=0;
				String tmpStr="  经营自己的宠物医院，需要不断扩张规模，购买新的设备，吸引客人们来到你这里消费。赚到足够的金钱数目以获得游戏胜利。开始挑战你的经商指数吧！\n" +
					"投资方要求您盈利"+ PassMoney[level]+"G。加油吧，尊敬的" + KingName + "老板！让所有人见证一下你的才能吧";
				ShowScrollInfo(tmpStr, 13);
				}
				break;
			// A new game sets the level's starting values before newGame; loading a save goes to
			// 41 directly so the loaded values survive.
			case 13:
				initData();
				state = 41;
				break;	
			// Menu screens; SelectMenu acts on the key stored by keyPressed.
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				waitTime = 120;
				oldstate=state;

				SelectMenu();

				break;
			// Playing; GameRun handles the reveal, notes and keys, with 130 ms frames.
			case 40:
				waitTime=130;
				oldstate=40;
				GameRun();
				break;
			// Loads the play images, then resets to the field sub-state.
			case 41:
				newGame();
				waitTime=1;
				gamestate=0;
				state=40;		
				break;
			// Fetches text over HTTP and shows it in a titled dialog that returns to the in-game
			// menu. openStr returns its own message on failure, and a null or empty result skips
			// the dialog.
			case 61:
				{
				String outStr=null;
				try{
					outStr=openStr("http://203.0.113.45/common/connect.jsp?gameid=YOUR_GAME_ID");
				}catch(IOException ioe){}
				ShowInfoDialog("更多精彩", outStr, -1, 22);
				}
				break;
			// Loading: the first pass loads images with progress frames and holds the full bar for
			// 1500 ms; the second loads the title images, turns sound on and leaves oldstate 2 so
			// state 3 starts the music.
			case 100:
				
				
				if(oldstate!=100)
				{
					loadRes();
					System.gc();
					DrawProgress((byte)100);
					repaint();							
					oldstate=100;
					waitTime=1500;
					break;
				}
				imgTitle = null;
				imgTitle = LoadImage("/title.png");
				imgBird = null;
				imgBack = LoadImage("/back.png");			
				oldstate=2;
				state=3;
				Snd=true;
				waitTime=1;
				break;
			}
			if(state!=11){
				// Set before repainting; the loop then spins until paint clears it, or until a
				// hide sets stop, so each frame is fully drawn before the next step changes shared
				// state.
				WaitPaint = true;
				repaint();
				serviceRepaints();
				while (WaitPaint && !stop) ;
			}
			tmpTime = (System.currentTimeMillis() - timeMillis);
			// Sleeps only for what is left of waitTime.
			if (tmpTime < waitTime) {
				try {
					Thread.sleep(waitTime - tmpTime);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				// second grows by the nominal frame length in both branches, not by elapsed time,
				// so slow frames slow the game clock as well.
				if(state==40 && gamestate==0 && ClipIn==0){
					second +=waitTime;
					if(animation%100==60){
						person2 = person;
						if(person2>=900){
							person2=900;
						}
						// The number of desks follows visitors: person/100 + 3, capped at 8, so
						// person 250 gives 5. They are reshuffled once every 100 frames, at
						// animation 60, and each entry picks one of the 8 spots in deskX and
						// deskY.
						deskCount =  (person2 / 100 + 3) ;
						if((person2 / 100 + 3)>8){
							deskCount =  8;
						}
						
						for(i=0;i<deskCount;i++){							
							k=getRandValue(8);
							deskSpot[i]=k;
						}		
					}
				}
		
				
			}
			else
			{
				// Same bookkeeping as above, for frames that took longer than waitTime.
				if(state==40 && gamestate==0 && ClipIn==0){
					second +=waitTime;
					if(animation%100==60){
						person2 = person;
						if(person2>=900){
							person2=900;
						}
						deskCount = person2 / 100 + 3;
						if((person2 / 100 + 3)>8){
							deskCount =  8;
						}
						
						for(i=0;i<deskCount;i++){							
							k=getRandValue(8);
							deskSpot[i]=k;
						}		
					}
				}
				
			}
		}	
	}

	/**
	 * Small system font, used as DefaultFont and restored at the end of each paint.
	 */
	private static final Font FONT_SYS = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font DefaultFont;

	/**
	 * Difficulty names; the chosen index becomes level, which picks PassMoney, the starting money
	 * and the income rate.
	 */
	private static final String[] LevelControl = { "简单", "容易", "困难" };
	
	/**
	 * Order matches the title menu cases in SelectMenu; DrawMainMenu rewrites entry 3 to show the
	 * sound setting.
	 */
	private static final String[] MainStr = { "开始游戏", "载入进度",
			 "游戏信息", "音效:", "退出游戏" };

	/**
	 * Order matches the in-game menu cases in SelectMenu: resume, save, load, sound, info and
	 * quit.
	 */
	private static final String[] GameStr = { "返回游戏","保存进度",
			"载入进度", "音效:","游戏信息","结束游戏"};
	
	/**
	 * Display names looked up by index through the menu tables; entries below 25 also choose an
	 * icon column in DrawGame.
	 */
	private static final String[] MenuName={
		"普通饰品柜","精致饰品柜","极品饰品柜","初级美容室","中级美容室","终极美容室","初级治疗室","中级治疗室","终极治疗室",
		"初级注射室","中级注射室","终极注射室","美容技师","主治医师","护士小姐","宠物训练员","小报广告","优惠套餐","广播广告",
		"电视广告","吉祥娃娃","暹罗猫妹妹","斑点帅弟","阿富汗名犬","苏牧小哥","医院设备","代言宠物","工作人员",
	"宣传广告","宠物治疗室","宠物注射室","宠物美容室","宠物饰品柜"};

	/**
	 * Per mascot, [0] is the shop description and [1] the speech shown while her counter is above
	 * 7.
	 */
	private static final String[][] GirlStr={
		{"狗年吉祥吉娃娃","狗年行大运 吉祥娃娃"},
		{"极品暹罗","暹罗美女有礼了"},
		{"斑点弟弟小帅帅","斑点帅弟来助兴"},
		{"国外名犬哦","老外也来凑热闹"},
		{"帅帅小子 苏牧","最帅就数咱苏牧，哥哥妹妹都来瞧"}
	};
	/**
	 * Descriptions indexed like building[]: menusel plus 0, 3, 6 or 9 by room kind.
	 */
	private static final String[] BuildingStr={
		"可以治疗宠物常见病",	"可以治疗宠物的一些非常见病","可以治疗绝大多数的病症",
	"可爱的宠物在这里打针哦","这里能注射绝大多数的药剂","这里能提供绝大多数的药剂",
	"小可爱们在这里梳妆打扮","可以将小宝宝们打扮的更漂亮","这里只为高贵的宝宝做修饰哦",
	"为宝宝们提供大众饰品","提供精美的饰品给我们的小可爱","谁说宠物的饰品便宜，来这里看看再说。"};
	/**
	 * Per advert, [0] is the shop description and [1] the reaction queued through NoteIndex after
	 * buying.
	 */
	private static final String[][] ADStr={
		{"在小型报纸上刊登广告","大家开始对这里有所了解"},
		{"推出优惠套餐服务","大家对价格问题相当敏感"},
		{"在广播上为你的宠物医院做广告","带宠物就医的人日益增多"},
		{"在电视上做广告宣传","人们蜂拥而来"}
	};
	/**
	 * Events in DoEvent order: the first ten pair with EventResult, the next two remove a staff
	 * member, the 13th needs fewer than four staff and the rest change nothing.
	 */
	private static final String[] EventStr={
		"狗狗在大厅便便，卫生监管老大妈罚你",
		"有人投诉医生野蛮操作，你损失",
		"有小流氓在医院里闹事，损失",
		"宠物走失,赔客人",
		"医疗事故导致暹罗猫死亡，收入下降",
		"政府检查工作，送出",
		"今天生意特别好，多收入",
		"成功救治哈士奇一只，主人感谢你送上",
		"纯种苏格兰牧羊犬进入店中，本日收入增加",	
		"被杂志做为A级医院重点推荐，收入增加",	
		"嫌你给他的工资太低,离开了",	
		"挣够钱想回家，向你辞行",	
		"人们对你的医院评价很高！",	
		"需要有人接待客人。",	
		"要提醒大家小心宠物走失。",
		"你要很小心的对待你的顾客",
		"为医院里做宣传是很必要",
		"雇佣主治医师可以获得更好的治疗效果",	
		"这里气氛很好 大家的评价比较高",
		"及时了解宠物相关的最新信息",
		"现在店里的宠物很多"
	};
	/**
	 * Mood band messages, picked by NoteIndex - 10 as set in CalcData.
	 */
	private static String[] MoodStr={
		"顾客开始讨厌这个医院了",	
		"顾客对医院有点意见",	
		"顾客渐渐喜欢这个医院了",
		"顾客对这个医院比较满意",
		"顾客爱上这个医院了"
	};
	/**
	 * 1-based index of the last event, 0 when none is pending.
	 */
	private static int EventIndex=0;
	/**
	 * Index into man[] of the staff member removed by the last event.
	 */
	private static int EventMan=0;
	/**
	 * Signed money change of the last event.
	 */
	private static int EventMoney=0;
	/**
	 * Percent change of money for events 1 to 10; DoEvent replaces 7 and 8 with fixed amounts.
	 */
	private final static int[] EventResult={
		-1,-1,-5,-20,-10,-10,10,20,5,10
	};		

	/**
	 * Prices per building[] index, three tiers each for four room kinds.
	 */
	private final static int[] BuildingCost={
		500,1000,1000,2000,3000,3000,500,800,800,800,1200,1200
	};
	/**
	 * Capacity each owned building adds in getMaxPerson, so owning 0 and 1 gives 150 + 20 + 25 =
	 * 195; each third tier adds none.
	 */
	private final static int[] BuildingData={
		20,25,0,40,60,0,20,25,0,25,30,0
	};
	/**
	 * Mascot prices, indexed by menusel on the mascot list.
	 */
	private final static int[] GirlCost={
		500,1000,2000,3000,5000
	};
	/**
	 * Mood each active mascot adds per tick, against the base loss of 34.
	 */
	private final static int[] GirlData={
		200,300,500,600,700
	};
	/**
	 * Staff prices, indexed like man[].
	 */
	private final static int[] ManCost={
		500,800,1000,1500
	};
	/**
	 * Advert prices, indexed like AD[].
	 */
	private final static int[] ADCost={
		100,300,500,1000
	};
	/**
	 * Peak visitor bonus of each advert, reached halfway through its ADTime.
	 */
	private final static short[] ADData={
		100,200,300,400
	};
	
	/**
	 * Money needed to win at levels 0, 1 and 2.
	 */
	private final static int[] PassMoney={
		20000,25000,30000
	};
	/**
	 * Ticks a mascot stays active; her portrait shows while the count is above 7.
	 */
	private final static int GirlTime=10;
	/**
	 * Ticks an advert runs; its bonus rises for 10 and then falls for 10.
	 */
	private final static int ADTime=20;
	/**
	 * Capacity with no buildings.
	 */
	private final static int INIT_PERSON=150;
	

	/**
	 * Menu tables hold MenuName indices. Menu1 is the top shop list (gamestate 10), Menu1_1 the
	 * room kinds (11), and Menu1_1_1 to Menu1_1_4 the buildable tiers for gamestates 15 to 18.
	 */
	private final static byte[] Menu1={25,26,27,28};
	private final static byte[] Menu1_1={29,30,31,32};
	private final static byte[] Menu1_1_1={7,8};
	private final static byte[] Menu1_1_2={10,11};
	private final static byte[] Menu1_1_3={4,5};
	private final static byte[] Menu1_1_4={1,2};
	/**
	 * Mascots, gamestate 12; menusel is the girl[] index.
	 */
	private final static byte[] Menu1_2={20,21,22,23,24};
	/**
	 * Staff, gamestate 13; menusel is the man[] index, and EventMan maps through this table to a
	 * name.
	 */
	private final static byte[] Menu1_3={14,13,12,15};
	/**
	 * Adverts, gamestate 14; menusel is the AD[] index.
	 */
	private final static byte[] Menu1_4={16,17,18,19};

	/**
	 * Lines of the text being shown, read by every dialog, note and speech painter.
	 */
	public static Vector InfoLines = null;
	/**
	 * First visible line in paged dialogs, but a pixel offset in the scrolling text of states 4
	 * and 16.
	 */
	private static int infoTop = 0;
	
	private static int FontSize;
	private static int FontWidth;
	/**
	 * Selected row and row count of the current menu; selection wraps at both ends.
	 */
	private static int menusel;
	private static int maxmenu;
	/**
	 * Top-level screen number; oldstate holds the one handled last frame so a state can tell its
	 * first pass.
	 */
	public static int state, oldstate;
	/**
	 * Sub-screen while state is 40: 0 the field, 1 the frame after a note, 10 to 18 shop lists, 20
	 * to 26 purchase confirmations.
	 */
	private static int gamestate;
// 方向键移动，当前焦点位置
	private static int moveCursor;
// 方向键单击
	private static int oneCursor;
// 是否停掉延时器
	private static volatile boolean stop;
// 是否进行刷新
	private static volatile boolean WaitPaint;
// 音效
	private static boolean Snd = false;
// 是否进入游戏
	private static boolean Gaming;

	/**
	 * True while a dialog waits for a key; keyPressed clears it to dismiss.
	 */
	private static boolean wait_key;

	/**
	 * Minimum frame length in ms for the current pass.
	 */
	private static int waitTime;
// 操作延时器
	private static int keyLoopCount;
// 操作当前值
	private static int curkey;
// 加载百分值
	private static byte percent;

// 时间判断变量
	private static long timeMillis;
	private static long tmpTime;

// 公共变量
	private static int i;
	private static int j;
	/**
	 * Scratch values shared across methods; tmpint2 also serves as the title frame counter and the
	 * walk phase.
	 */
	private static int tmpint;
	private static int tmpint2=0;
// 公共点坐标
	private static int sx;
	private static int sy;
	private static int tx;
	private static int ty;
	private static int ex;
	private static int ey;
	
	/**
	 * Bounds every setSubClip call; narrowed to one 44x52 tile during the reveal and restored to
	 * the game area after it.
	 */
	private static int Clip_SX;
	private static int Clip_SY;
	private static int Clip_WD;
	private static int Clip_HI;
	/**
	 * Frames left in the 16-frame tile reveal; run holds economy ticks until it reaches 0.
	 */
	private static int ClipIn;

	private static SMIDlet pMain = null;
// 游戏屏幕绘制位置
	private static int GAME_LEFT;
	private static int GAME_TOP;

	/**
	 * Created in state 0, so getRandValue must not run before that step.
	 */
	private static Random rand;

	public static Image imgTitle;
	public static Image imgBack;
	public static Image imgDoor;
	public static Image imgBird;
	public static Image imgStar;
	/**
	 * Strip of 20 px icon columns, one chosen by drawing at a negative x offset under a clip.
	 */
	private static Image imgIcon;
	private static Image Img_I_consulting_R;
	private static Image Img_A_consulting_R;
	private static Image Img_I_injection_R;
	private static Image Img_A_injection_R;
	private static Image Img_I_hairDressing_R;
	private static Image Img_A_hairDressing_R;
	private static Image Img_I_cabinet;
	private static Image Img_A_cabinet;	

	private static Image imgMi;
	/**
	 * Sprite sheet of 26x27 cells for desks and staff.
	 */
	private static Image imgAllMan;
	private static Image imgTraining;
	/**
	 * Digit strip of 8x8 glyphs, 0 to 9 left to right, used by DrawNum.
	 */
	private static Image imgNum;
	private static Image imgYesNo;
	/**
	 * Mascot portraits, one 120 px wide column each.
	 */
	private static Image imgGirl;
	private static Image imgNo;
	private static Image imgArrow;
	private static Image imgYes;
	/**
	 * Two nurse frames cut from row 1 of the sprite sheet by loadRes.
	 */
	private static Image[] imgNurse;
	/**
	 * Player name, at most three characters from the TextBox; saved in both records.
	 */
	private static String KingName;
	/**
	 * Phone number text, accepted only at exactly 11 characters.
	 */
	private static String MobileNo="";
	/**
	 * Economy ticks since the game began; drives the 30-tick events and the score.
	 */
	private static int AllTime=0;	//时间
	/**
	 * Milliseconds of game time not yet turned into ticks.
	 */
	private static int second=0;
	private static int money;//资金
	private static int person;//人口	
	private static int mood;//心情	
	private static int animation;
	private static int thisScore=0;
	/**
	 * 0 below capacity, 1 capacity reached with the note pending, 2 note shown.
	 */
	private static int AlarmPerson;//警告	
	/**
	 * Difficulty 0 to 2, index into PassMoney.
	 */
	private static int level;//难度级别
	/**
	 * Twelve owned flags, three tiers for each of four room kinds.
	 */
	private static byte[] building;//房间
	/**
	 * Hired flags for four staff, in Menu1_3 order.
	 */
	private static byte[] man;//人
	/**
	 * Five mascot countdowns; hiring one clears the others.
	 */
	private static byte[] girl;
	/**
	 * Four advert countdowns; buying one clears the others.
	 */
	private static byte[] AD;//广告
	/**
	 * Message queued for the next field frame, consumed in GameRun.
	 */
	private static byte NoteIndex;
	/**
	 * Horizontal scroll of the field background, from 0 to the image width minus 176, in steps of
	 * 8.
	 */
	private static int mapleft;
	/**
	 * Dialog title, shop status text or purchase result, depending on the screen.
	 */
	private static String InfoTitle=null;
	/**
	 * Dialog frames left; -1 waits for a key.
	 */
	private static int looptime;
	/**
	 * State entered when the current dialog or scrolling text ends.
	 */
	private static int nextState;
	private static int LinePerPage;	
	/**
	 * Text box for the name (state 11) or the phone number (state 14).
	 */
	private static TextBox TopText=null;
	private static Command CmdOK;
	/**
	 * Read only by state 9, which goes to 24 while it is negative.
	 */
	private static byte thisTurn;
    private static Command CmdCancel;
   
	/**
	 * Music player; initSound replaces it whenever sound restarts.
	 */
	static Player m_player;

    /**
     * Instance font used only to size nWordLen.
     */
    public Font CurrentFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Opens a titled, paged dialog (state 17) that returns to retstate. loop is in ms: 3000 gives
	 * 30 frames, below 100 gives 0 so the dialog ends on its first frame, and a negative value
	 * waits for a key; a null or "" text goes straight to retstate.
	 */
	private static void ShowInfoDialog(String title,String infoStr,int loop,int retstate) {
		if (infoStr == null || infoStr == "") {
			state = retstate;
			return;
		}

		InfoTitle=title;
		SMIDlet.BuildInfo(infoStr);
		if (loop >= 0)
			looptime = loop / 100;
		else
			looptime = -1;
		state = 17;
		infoTop=0;
		nextState = retstate;
	}

	/**
	 * Starts scrolling text (state 16) from the top; it ends by scrolling off or on cancel and
	 * then goes to retstate.
	 */
	private static void ShowScrollInfo(String infoStr,int retstate) {
		SMIDlet.BuildInfo(infoStr, GAME_WD - 20);
		state = 16;
		infoTop=0;
		nextState = retstate;
	}

	/**
	 * Shows a short note beside the mascot (state 18) with the same loop rule as ShowInfoDialog,
	 * then goes to retstate. infoTop is left alone because DrawNote draws every line.
	 */
	private static void ShowNote(String noteStr, int loop,int retstate) {
		if (noteStr == null || noteStr == "") {
			state = retstate;
			return;
		}

		// Text width GAME_WD - 56, which is 120 px at the design size.
		SMIDlet.BuildInfo(noteStr, GAME_WD - 56);
		if (loop >= 0)
			looptime = loop / 100;
		else
			looptime = -1;
		state = 18;
		nextState = retstate;
	}

	/**
	 * The first string ends up after the description, and the dialog returns to the in-game menu
	 * while playing or to the title menu otherwise.
	 */
	private static void ShowIntro() {
		String helpStr="操作：\n"+			
			" 游戏主页面右软键：返回系统菜单；中间确定键，方向下键或数字8键呼出游戏选项菜单，方向键或数字2，4，6，8键移动光标，左软键：确定，右软键：返回\n "
			+ "客服信息:\n发行商：星河游戏\n客服电话：\n(000)12345678\n客服信箱：\n service@publisher.example\n ";
		
		
		
		helpStr= "经营着自己的宠物医院，需要不断扩张规模，购买新的设备，吸引客人们来到你这里消费。赚到足够的金钱数目以获得游戏胜利。"
			+ "游戏有3个不同的难度选择，开始挑战你的经商指数吧！\n" +
			
			helpStr;
		ShowInfoDialog("游戏信息",helpStr, -1, Gaming?22:3);
	}

	/**
	 * Sets the clip to the requested rectangle cut to the Clip_* bounds, or to an empty clip when
	 * they do not touch. Bounds (0, 0, 44, 52) and a request (30, 10, 26, 27) give (30, 10, 14,
	 * 27).
	 */
	private static void setSubClip(Graphics g, int x, int y, int wd,
			int hi) {

		if (x + wd < Clip_SX || Clip_SX + Clip_WD < x || y + hi < Clip_SY
				|| Clip_SY + Clip_HI < y) {
			g.setClip(0, 0, 0, 0);
			return;
		}
		// A left overhang is cut off: x -10 with width 26 becomes x 0 with width 16.
		if (x < Clip_SX) {
			wd += x - Clip_SX;

			if (wd > Clip_WD)
				wd = Clip_WD;

			x = Clip_SX;
		} else if (Clip_WD + Clip_SX < wd + x) {
			wd = Clip_WD + Clip_SX - x;
		}
		// Same trimming on the vertical axis.
		if (y < Clip_SY) {
			hi -= (Clip_SY - y);

			if (hi > Clip_HI)
				hi = Clip_HI;

			y = Clip_SY;
		} else if (Clip_HI + Clip_SY < hi + y) {
			hi = Clip_HI + Clip_SY - y;
		}
		g.setClip(x, y, wd, hi);
	}

	/**
	 * Draws the decimal digits of |num| from the 8 px glyph strip, least significant first, moving
	 * left. Anchored left the first digit starts at x, otherwise the last digit ends at x: 305
	 * anchored left at x 22 draws 5 at 38, 0 at 30 and 3 at 22.
	 */
	private static void DrawNum(Graphics g, long num, int x, int y,
			boolean Anchor_Left) {

		// Zero yields no digits in the loop below, so it is drawn as one glyph.
		if (num == 0) {
			if (!Anchor_Left)
				x -= 8;

			setSubClip(g, x, y, 8, 8);
			g.drawImage(imgNum, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			int len = 0;
			int split = 8;
			num = Math.abs(num);
			long tmplong = num;
			while (tmplong > 0) {
				tmplong = tmplong / 10;
				len++;
			}
			if (Anchor_Left)
				sx = x + (len - 1) * split;
			else
				sx = x - split;
			for (i = 0; i < len; i++) {
				int n;
				if (num == 0)
					n = 0;
				else {
					n = (int) (num % 10);
					num = num / 10;
				}
				setSubClip(g, sx, y, 8, 8);
				// Glyph n sits n * 8 px into the strip.
				g.drawImage(imgNum, sx - n * 8, y, Graphics.TOP | Graphics.LEFT);
				sx -= split;
			}
		}
		// Leaves the clip on the whole canvas.
		setSubClip(g, 0, 0, CANV_WD, CANV_HI);
	}

	/**
	 * Draws one page of a titled dialog: up to LinePerPage lines starting at infoTop, fewer on the
	 * last page, with state 8 keeping one row back.
	 */
	private static void DrawInfo(Graphics g, String title,int count) {
		DrawTitle(g, title, 0);

		if (state == 8)
			i = GAME_HI - FontSize * 2 - 20;
		else
			i = GAME_HI - FontSize - 20;
		sy = GAME_TOP + FontSize + 11;
		tx = GAME_LEFT + 9;
		sx = GAME_LEFT + GAME_WD - 8;
		if (state == 8)
			tmpint = LinePerPage - 1;
		else
			tmpint = LinePerPage;
		// With 20 lines, infoTop 10 and 13 per page, only 10 lines remain, so 10 are drawn.
		if( count - infoTop <tmpint)
			tmpint=count - infoTop;
		g.setColor(0x000000);	
		ty = GAME_TOP + FontSize + 11;
		for (i = 0; i < tmpint; i++) {
			g.drawString(InfoLines.elementAt(infoTop + i).toString(),
					tx , ty, Graphics.LEFT | Graphics.TOP);
			ty += (FontSize + 1);
		}
	}

	
	/**
	 * Clears the background and draws the title centred at x 88; a non-zero type also draws the
	 * soft-key images.
	 */
	private static void DrawTitle(Graphics g, String title,int type) {
		DrawBG(g, 0, 0);
		
		
		if(type!=0){
			g.drawImage(imgYes, 5, CANV_HI, 20);
			
						setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage(imgNo, CANV_WD - 5 - 16,
					CANV_HI - 16, 20);
			
			g.drawImage(imgYesNo,  GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
			 
				setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
		} 
					tx = GAME_LEFT + 88;
					g.setColor(0x000000);
					
					g.drawString(title, tx , GAME_TOP + 6, Graphics.HCENTER  | Graphics.TOP);
	}
	
	

	/**
	 * Draws scrolling text in white on black inside a 156x178 window. Text starts 178 px below the
	 * window top and rises 1 px per unit of infoTop, and only lines that can overlap the window
	 * are drawn.
	 */
	private static void DrawScrollInfo(Graphics g) {
		g.setColor(0);
		g.fillRect(GAME_LEFT,GAME_TOP,GAME_WD,GAME_HI);
		g.setColor(0xFFFFFF);
		g.setClip(10,10,156,178);
		int fromline = (infoTop-GAME_HI + 30) / (FontSize + 1);
		if(fromline<0)
			fromline=0;
		int endline = infoTop/(FontSize + 1);
		if(endline>=InfoLines.size())
			endline=InfoLines.size()-1;
		sy =  GAME_TOP + 10
					+ GAME_HI
					- 30 - infoTop + fromline * (FontSize + 1);
		for (i = fromline; i <= endline; i++) {
			g.drawString(
					InfoLines.elementAt(i)
							.toString(), 10, sy,
					Graphics.LEFT | Graphics.TOP);
			sy += (FontSize + 1);
		}
		
		setSubClip(g , 0, 0, CANV_WD, CANV_HI);
		g.drawImage(imgNo, CANV_WD - 5 - 16,
				CANV_HI - 16, 20);
	
		g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
			
		g.setClip(0, 0,CANV_WD, CANV_HI);
	}

	
	/**
	 * Draws the rounded dialog box at x, y. With flag set it is outlined in white over a
	 * translucent fill from maskArray; otherwise it is a solid box, 171 px wide when placed at
	 * GAME_LEFT + 2 and 130 px elsewhere.
	 */
	private static void DrawBorder(Graphics g,int x,int y,boolean flag)
	{
		if(flag){
			g.setColor(0xffffff);
			g.drawRoundRect( x,  y, BorderWidth, BorderHeight, 10, 10);
			g.drawRoundRect( x+1,  y+1, 128, BorderHeight, 10, 10);
			// Scan length 128 reads 128 values per row; every value is the same colour, so row
			// alignment in the 130-wide array does not matter.
			g.drawRGB(maskArray, 0, 128, x+1, y+1, 128, BorderHeight, true);
		}else{
			if(x==(GAME_LEFT+2)){
			g.setColor(0xffffff);
			g.fillRoundRect( x,  y, 171, BorderHeight, 10, 10);
			g.setColor(0xFFEDF8);
			g.fillRoundRect( x+1,  y+1, 169, 58, 10, 10);
			}else{
				g.setColor(0xffffff);
				g.fillRoundRect( x,  y, BorderWidth, BorderHeight, 10, 10);
				g.setColor(0xFFEDF8);
				g.fillRoundRect( x+1,  y+1, 128, 58, 10, 10);
			}
		}
		g.setColor(0);
	}
	
	/**
	 * Note layout: the mascot image on the left, centred vertically, and a translucent box from y
	 * 70 whose lines are centred in 45 px.
	 */
	private static void DrawNote(Graphics g) {
		g.drawImage(imgMi,   GAME_LEFT+8, GAME_TOP+((GAME_HI-imgMi.getHeight())>>1),20);
		g.setClip(0, 0, CANV_WD, CANV_HI);
		
		ty=GAME_TOP +74;
		DrawBorder(g, GAME_LEFT+40, ty-4, true);
		g.setColor(0xFF);
		ty+=(45-(InfoLines.size() * (FontSize + 1)))>>1;
		for(i=0;i<InfoLines.size();i++)
		{			
			g.drawString(InfoLines.elementAt(i).toString(),  GAME_LEFT+45,  ty+2, 20);
			ty+=FontSize + 1;
		}
	}
	

	/**
	 * Draws the title menu showing only the selected entry, outlined near the bottom. Drawing it
	 * also restores timecount to 5 for the next game.
	 */
	private void DrawMainMenu(Graphics g) {
	timecount=5;
		
		g.setClip(0,0,GAME_WD,GAME_HI);
		g.drawImage(imgBack,  GAME_LEFT, GAME_TOP, 20);
		
		tmpint = menusel;
		
		g.setClip(0,0,GAME_WD,GAME_HI);
			g.setColor(0xffffff);
			// The sound entry's label is rewritten in MainStr itself each time it is selected.
			if( tmpint == 3)
				MainStr[tmpint]=Snd?"音效:开":"音效:关";
			
			
			// The sound label starts further right than the other entries.
			if(tmpint != 3) {
				DrawOutlinedStr(g,
						MainStr[tmpint], ((CANV_WD-65)>>1)-8, GAME_TOP+GAME_HI-21-4, Graphics.LEFT
						| Graphics.TOP);
				
			} else  {
				DrawOutlinedStr(g,
						MainStr[tmpint],  ((CANV_WD-50)>>1)-8,  GAME_TOP+GAME_HI-21-4, Graphics.LEFT
							| Graphics.TOP);
			}
						System.out.println("canv"+CANV_WD+"ZONG"+MainStr[tmpint].length());
	}
	
	/**
	 * Draws str in the large system font with a one-pixel black outline made of offset copies,
	 * then the light fill colour on top. It leaves the large font set, and paint restores
	 * DefaultFont afterwards.
	 */
	public void DrawOutlinedStr(Graphics g,String str,int x,int y,int anchor){
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		g.setFont(f);
		g.setColor(0x000000);	
		// 黑色描边
		g.drawString(str,x-1,y,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x+1,y,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x,y-1,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x,y+1,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x-1,y-1,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x-1,y+1,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x+1,y,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x+1,y-1,Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x+1,y+1,Graphics.LEFT | Graphics.TOP);
		g.setColor(0xCCFFFF);
		g.drawString(str,x,y,Graphics.LEFT | Graphics.TOP);		
	}

	/**
	 * Draws the screen for the current state; every path clears WaitPaint, which releases the loop
	 * thread waiting in run or DrawProgress. States with no case here draw nothing.
	 */
	public void paint(Graphics g) {

		DefaultFont = FONT_SYS;
		dg=com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		// While stopped nothing is drawn, but WaitPaint is still cleared so a waiting loop can
		// exit.
		if (stop) {
			WaitPaint = false;
			return;
		}

		g.setFont(DefaultFont);
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);

		switch (state) {		
		case 0:
			g.drawImage(imgTitle,  GAME_LEFT + 88,  GAME_TOP
					+ 104, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
		case 3:
		case 5:
			DrawMainMenu(g);
			break;
		case 4:
		case 16:
			DrawScrollInfo(g);
			break;
		case 8:
			DrawInfo(g,"",InfoLines.size());
			break;
		case 17:
			DrawInfo(g,InfoTitle,InfoLines.size());
			g.setColor(0x000000);
			g.drawString("返回", 146 , 193, Graphics.LEFT | Graphics.TOP);
			break;
		case 18:
			DrawNote(g);
			break;
		case 21:
		case 22:
		case 23:
		case 24:
			
			if(state==20||state==22){
				DrawTitle(g,"菜    单",1);
				
				
			}else  if(state==21) {
				DrawTitle(g,"难    度",1);
				
			}
			g.setColor(0x000000);
			tx =  GAME_LEFT + 88;
			g.setClip(0,0,CANV_WD, CANV_HI);
			
			
			
			// Rows start at y 50 for the difficulty list and 35 otherwise, FontSize + 8 apart,
			// with the arrow beside menusel.
			for (i = 0, j =GAME_TOP+(state==21?50:35); i < maxmenu; i++, j += FontSize + 8) {
				if (menusel == i)
					g.drawImage(imgArrow, GAME_LEFT+35, j-4, 20);
				if(state==20)
				{
					String tmpStr=null;
					if( i == 3)
						tmpStr=MainStr[i]+(Snd?"开":"关");
					else tmpStr=MainStr[i];
					g.drawString(tmpStr, tx, j,
							Graphics.HCENTER | Graphics.TOP);
				}else if(state==21) {
					g.drawString(LevelControl[i], tx, j,
							Graphics.HCENTER | Graphics.TOP);
				}else if(state==22) {
					String tmpStr=null;
					if( i == 3)
						tmpStr=GameStr[i]+(Snd?"开":"关");
					else tmpStr=GameStr[i];
					g.drawString(tmpStr, tx, j,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			break;
		case 40:
			DrawGame(g);
			break;
		case 41:
			g.setColor(0x000000);
			g.fillRect(GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			g.setColor(0xffffff);
			g.drawString("载入数据...",  GAME_LEFT
					+ 88,  GAME_TOP + 104 - 8, Graphics.HCENTER
					| Graphics.TOP);
			break;		
		case 45:
			g.setColor(0xFDFFC1);
			g.fillRect(0,0,GAME_WD,GAME_HI);
			// The star image holds two frames stacked; the clip shows the top half, and the draw y
			// swaps between 0 and minus half the height every 5 frames.
			switch( animation/5 %2 ){
			case 0:
				g.setClip( (CANV_WD-imgStar.getWidth())>>1,0,imgStar.getWidth(),imgStar.getHeight()>>1);
				g.drawImage( imgStar,  (CANV_WD-imgStar.getWidth())>>1,0,Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.setClip( (CANV_WD-imgStar.getWidth())>>1,0,imgStar.getWidth(),imgStar.getHeight()>>1);
				g.drawImage( imgStar,  (CANV_WD-imgStar.getWidth())>>1,-(imgStar.getHeight()>>1),Graphics.TOP | Graphics.LEFT);
				break;
				
			}
			g.setClip( 0,0,CANV_WD,CANV_HI);
			
			g.drawImage(imgTitle,  (CANV_WD-imgTitle.getWidth())>>1,(	imgStar.getHeight()>>1)+15,Graphics.TOP | Graphics.LEFT);			
			break;	
		case 100:
			g.setColor(0xffffff);
			g.fillRect(0,0,GAME_WD,GAME_HI);
			// Logo and loading art are stacked and centred together as one block.
			g.drawImage(imgTitle, (CANV_WD - imgTitle.getWidth()) / 2,
						(CANV_HI - imgTitle.getHeight()-imgBird.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);
			// 紧贴在标题图下方
			g.drawImage(imgBird,  (CANV_WD - imgBird.getWidth())>>1,  ((CANV_HI-imgBird.getHeight()
					+imgTitle.getHeight()))>>1, Graphics.TOP
					| Graphics.LEFT);
			break;
		}

		// Resets font, colour and stroke so the next frame starts the same whatever a screen
		// changed.
		g.setFont(DefaultFont);
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);
		WaitPaint = false;
	}

	/**
	 * Draws the sub-screen for gamestate: the field, a shop list for 10 to 18, or a purchase
	 * confirmation for 20 to 26.
	 */
	private static void DrawGame(Graphics g) {
		setSubClip(g , GAME_LEFT ,GAME_TOP,GAME_WD,GAME_HI);
		switch (gamestate) {
		case 0:
					// The speech lines are rebuilt each frame for the first mascot above 7, since
					// notes and shop lists build other text in between.
					for(i=0;i<girl.length;i++)
					{
						if(girl[i]>7)	{	
							SMIDlet.BuildInfo(GirlStr[i][1], GAME_WD - 6);
							break;
						}
					}
			
			DrawField(g);

			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			byte[] menu;
			int[] Cost = null;
			String TitleStr;
			
			String tmpStr=InfoTitle;
			// Start of this list's prices within BuildingCost: 0, 3, 6 or 9, matching the tier
			// block in building[].
			int costindex=0;
			switch(gamestate){
			case 11:
				menu=Menu1_1;
				if(tmpStr==null || tmpStr.compareTo("")==0)
					tmpStr="请选择您的操作。";
				TitleStr="医院设备";
				break;
			case 12:
				menu=Menu1_2;
				TitleStr="代言宠物";
				Cost=GirlCost;
				break;
			case 13:
				menu=Menu1_3;
				if(tmpStr==null || tmpStr.compareTo("")==0)
					tmpStr="请选择您的操作。";
				TitleStr="工作人员";
				Cost=ManCost;
				break;
			case 14:
				menu=Menu1_4;
				TitleStr="宣传广告";
				Cost=ADCost;
				break;
			case 15:
				menu=Menu1_1_1;
				TitleStr="宠物治疗室";
				Cost=BuildingCost;
				break;
			case 16:
				menu=Menu1_1_2;
				TitleStr="宠物注射室";
				Cost=BuildingCost;
				costindex=3;
				break;
			case 17:
				menu=Menu1_1_3;
				TitleStr="宠物美容室";
				Cost=BuildingCost;
				costindex=6;
				break;
			case 18:
				menu=Menu1_1_4;
				TitleStr="宠物饰品柜";
				Cost=BuildingCost;
				costindex=9;
				break;
			default:
				menu=Menu1;
				if(tmpStr==null || tmpStr.compareTo("")==0)
					tmpStr="请选择您的操作。";
				TitleStr="购买";
				break;
			}
			
			DrawBG(g, 0,0);
			
			g.setColor(0);
			g.drawImage(imgMi,   GAME_LEFT+5, GAME_TOP+148,20);
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString(TitleStr, GAME_LEFT+88, GAME_TOP +4, 17);
			// A status line in InfoTitle, such as a lack of money, replaces the item description.
			if(tmpStr!=null && tmpStr.compareTo("")!=0)
				g.drawString(tmpStr, GAME_LEFT+45, GAME_TOP+20+139, 20);
			else{
				ty = GAME_TOP+20+123;
				ty+=(45-(InfoLines.size() * (FontSize + 1)))>>1;
				
				for (i = 0; i < InfoLines.size(); i++) {
					g.drawString(InfoLines.elementAt(i).toString(), GAME_LEFT+45, ty, 20);
					ty += (FontSize + 1);
				}
			}			
			
			g.drawImage(imgYes, GAME_LEFT+5, 192, 20);	
			
					setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage(imgNo, CANV_WD - 5 - 16,
					CANV_HI - 16, 20);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
			setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			
			sy = GAME_TOP + 25;		
				
			// Rows are 24 px apart from y 25, each with its name, an icon for entries below 25 and
			// the arrow on menusel.
			for (i = 0; i < maxmenu; i++) {
				g.drawString(
						MenuName[menu[i]], GAME_LEFT + 60-10,
						sy, 20);
				if(menu[i]<25){
					g.setClip(GAME_LEFT + 38-8, sy - 2,
							20,18);
					
					// 图标位置与菜单序号不一致的几项
					int j=menu[i];
					switch(menu[i])
					{
					case 1:
						j=10;
						break;
					case 2:
						j=11;
						break;
					case 10:
						j=1;
						break;
					case 11:
						j=2;
						break;
					default:
						break;
					}					
					// Icon column j is shown through a 20 px clip at a -j * 20 offset.
					g.drawImage(imgIcon,  GAME_LEFT + 38-j*20-8, sy - 2, 20);
					 setSubClip(g , 0, 0, CANV_WD, CANV_HI);
					}
				if (menusel == i)
					 g.drawImage(imgArrow, GAME_LEFT + 15-5,
							sy-2, 20);
				sy += 24;
			}		
			
			if( Cost != null){			
								sy = GAME_TOP + 25;
								for (i = 0; i < maxmenu; i++) {
									// Anchor 24 is RIGHT | TOP, so prices line up against the
									// right edge.
									g.drawString(Cost[i+costindex] + " G",  GAME_LEFT
											+ GAME_WD - 5, sy, 24);
									sy += 24;
								}
			}
			break;
			
		case 20:
			g.setColor( 0xccccff);
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			g.setColor( 0x000000 );
			
				// Portrait column menusel of the 120 px cells, with name, price and prompt.
				tmpint=menusel;
				g.setClip( (GAME_LEFT+GAME_WD-120)/2,  GAME_TOP,120,130);
				g.drawImage(imgGirl, (GAME_LEFT+GAME_WD-120)/2-tmpint*120,  GAME_TOP, 20);
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
				
				
				g.drawString(MenuName[Menu1_2[menusel]], GAME_LEFT+5,  GAME_TOP
						+ 15, 20);
				g.drawString(GirlCost[menusel]+" G", GAME_LEFT+5,  GAME_TOP + 15 + FontSize + 2, 20);
				g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
				
				DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
					g.drawString("确认要邀请吗？", GAME_LEFT+48,   GAME_TOP+35
							+ 123, 20);
							
									
				g.drawImage(imgYes, 5, CANV_HI - 16, 20);
				
					setSubClip(g , 0, 0, CANV_WD, CANV_HI);
				
				g.drawImage(imgNo, CANV_WD - 5 - 16,
						CANV_HI - 16, 20);
				
				g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
					
				
				break;
		// Staff confirmation; menusel indexes Menu1_3 and ManCost.
		case 21:			
			g.setColor( 0xccccff);
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			g.setColor( 0x000000 );
			sx =  GAME_LEFT + 80;
			sy =  GAME_TOP + 80;		
			switch (menusel)
			{	
			default:
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
				g.drawString(MenuName[Menu1_3[menusel]], sx, sy + 25, 20);
				g.drawString(ManCost[menusel]+" G", sx, sy + 25 + FontSize
						+ 2, 20);
				g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
				
				DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
				g.drawString("确认要雇佣吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
				
				
				setSubClip(g , 0, 0, CANV_WD, CANV_HI);
									
				g.drawImage(imgYes, 5, CANV_HI - 16, 20);
				g.drawImage(imgNo, CANV_WD - 5 - 16,
						CANV_HI - 16, 20);
				
				g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
						
				
				g.setClip(0, 0, CANV_WD, CANV_HI);
				g.setColor( 0x000000 );			
				
				break;
				
			}
			
			

			break;
		case 22:
			g.setColor( 0xccccff);
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			g.setColor( 0x000000 );
			sx =  GAME_LEFT + 50;
			sy =  GAME_TOP + 50;		
			g.setClip( sx,  sy,20,18);
								
				// The advert icon column is the advert's MenuName index.
				g.drawImage(imgIcon,  sx-Menu1_4[menusel]*20,  sy, 20);	
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
			g.drawString(MenuName[Menu1_4[menusel]], sx, sy + 22, 20);
			g.drawString(ADCost[menusel]+" G", sx, sy + 22 + FontSize
					+ 2, 20);
			g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString("确认要采用吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
					
			g.drawImage(imgYes, 5, CANV_HI - 16, 20);
			
				setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage(imgNo, CANV_WD - 5 - 16,
					CANV_HI - 16, 20);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
				
			break;
		// Confirmation for the tiers of list 15, priced from BuildingCost[menusel]; 24 to 26 below
		// use offsets 3, 6 and 9.
		case 23:
			
			g.setColor( 0xccccff);
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			g.setColor( 0x000000 );
			sx =  GAME_LEFT + 60;
			sy =  GAME_TOP + 30;		
			switch (menusel)
			{
			case 1:
			case 2:
				break;
			default:
				setSubClip(g ,sx,sy,52,48);
				break;
			}
								
			 g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
			 g.drawString(MenuName[Menu1_1_1[menusel]], sx, sy + 80 - 30, 20);
			 g.drawString(BuildingCost[menusel]+" G", sx, sy + 80 + FontSize
					 + 2- 30, 20);
			g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
		
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString("确认要建造吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
			
			
			g.drawImage(imgYes, 5, CANV_HI - 16, 20);
			
				setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage(imgNo, CANV_WD - 5 - 16,
					CANV_HI - 16, 20);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
			
			break;
		case 24:
			g.setColor( 0xccccff);				
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			
			g.setColor( 0x000000 );
			sx =  GAME_LEFT + 50;
			sy =  GAME_TOP + 20;		
			
				setSubClip(g , sx, sy,48,35);				
				
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
			g.drawString(MenuName[Menu1_1_2[menusel]], sx, sy + 70 - 20, 20);
			g.drawString(BuildingCost[menusel+3]+" G", sx, sy + 70 + FontSize
					+ 2 - 20, 20);

					
			g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
			
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString("确认要建设吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
		
			g.drawImage(imgYes, 5, CANV_HI - 16, 20);
			
				setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage(imgNo, CANV_WD - 5 - 16,
					CANV_HI - 16, 20);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
				
			
			break;
		case 25:
		
			g.setColor( 0xccccff);				
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			
			g.setColor( 0x000000 );
														
			sx =  GAME_LEFT + 30;
			sy =  GAME_TOP + 20;	
			setSubClip(g , sx, sy,101,88);
										
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
			g.drawString(MenuName[Menu1_1_3[menusel]], sx, sy + 95 - 45, 20);
			g.drawString(BuildingCost[menusel+6]+" G", sx, sy + 95 + FontSize
					+ 2 - 45, 20);
				
			g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
			
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString("确认要建设吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
			
			setSubClip(g ,  GAME_LEFT+5, 193,16,16);
								
			g.drawImage(imgYes,  GAME_LEFT+5, 193, 20);
			setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
				
			
			g.setClip(0, 0, CANV_WD, CANV_HI);
			g.setColor( 0x000000 );	
			
			break;
		case 26:
			g.setColor( 0xccccff);				
			g.fillRect( GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			
			g.setColor( 0x000000 );
														
			sx =  GAME_LEFT + 50;
			sy =  GAME_TOP + 30;						
			setSubClip(g ,sx,sy,66,48);
								
				g.setClip( GAME_LEFT,  GAME_TOP,GAME_WD,GAME_HI);
			g.drawString(MenuName[Menu1_1_4[menusel]], sx, sy + 50, 20);
			g.drawString(BuildingCost[menusel+9]+" G", sx, sy + 50 + FontSize
					+ 2, 20);
			
			g.drawImage(  imgMi,   GAME_LEFT+5,  GAME_TOP+148,20);
			
			
			DrawBorder( g, GAME_LEFT+40,GAME_TOP+20+123,false);
			g.drawString("确认要建造吗？", GAME_LEFT+45+3,   GAME_TOP+158, 20);
			setSubClip(g ,  GAME_LEFT+5, 193,16,16);
								
			g.drawImage(imgYes,  GAME_LEFT+5, 193, 20);
			setSubClip(g , 0, 0, CANV_WD, CANV_HI);
			
			g.drawImage( imgYesNo,   GAME_WD-imgYesNo.getWidth()>>1,  GAME_HI-imgYesNo.getHeight(), 	20);
				
		
			
			g.setClip(0, 0, CANV_WD, CANV_HI);
			g.setColor( 0x000000 );	
			
			break;
			
		}
		
		g.setClip(0, 0, CANV_WD, CANV_HI);
		g.setColor(0x000000);
	}
	
	/**
	 * Reduces the next random int by absolute value and remainder by count, so count must be above
	 * 0.
	 */
	private static int getRandValue(int count) {

		return Math.abs(rand.nextInt()) % count;
	}

	/**
	 * Starts the 16-frame tile reveal at the top-left 44x52 tile with 30 ms frames; 4 x 4 such
	 * tiles cover the 176x208 area.
	 */
	private static void SetClipIn()
	{
		ClipIn=16;
		Clip_SX=GAME_LEFT;
    	Clip_SY=GAME_TOP;
		Clip_WD=44;
		Clip_HI=52;
		waitTime=30;
	}
	
	/**
	 * Per-frame logic while state is 40: first the tile reveal, then the sub-state's own work,
	 * then the key stored by keyPressed.
	 */
	private void GameRun() {
		// The reveal pauses while gamestate is 1, and consumes any key input on the frames it
		// runs.
		if(ClipIn>0 && gamestate!=1){
			ClipIn--;
			if(ClipIn==0){
	    		Clip_SX=GAME_LEFT;
	    		Clip_SY=GAME_TOP;
	    		Clip_WD=GAME_WD;
	    		Clip_HI=GAME_HI;
			}
			else{
				Clip_WD=44;
				Clip_HI=52;
				// Tile number 16 - ClipIn runs left to right, top to bottom: ClipIn 15 gives tile
				// 1 at x 44, and ClipIn 12 gives tile 4 at the start of the second row.
				Clip_SX=GAME_LEFT+(16-ClipIn)%4*Clip_WD;
				Clip_SY=GAME_TOP+(16-ClipIn)/4*Clip_HI;
			}
        	
			waitTime=30;
			curkey=0;
			oneCursor = 0;
			keyLoopCount = 0;
			return;
		}
		switch (gamestate) {
		
		// Field frame counter, wrapped below 2^30.
		case 0:
			animation++;
			if(animation>(1<<30)-1)		{
				animation=0;
			}
			
			// NoteIndex queues one message for the next frame: 1 to 4 is an ad's reaction line,
			// ADStr.length+1 is the purchase result held in InfoTitle, and 10 to 14 is a mood
			// line. It is cleared once the note is shown.
			if(NoteIndex>0){
				gamestate=1;
				if( NoteIndex>=10)
					ShowNote(MoodStr[NoteIndex-10],-1, 40);
				else if( NoteIndex>ADStr.length)
					ShowNote(InfoTitle,-1, 40);
				else
					ShowNote(ADStr[NoteIndex-1][1],-1, 40);
				NoteIndex=0;
			}			
			break;
		// Runs the frame after a note ends: rebuilds the mascot speech and returns to the field.
		case 1:
			for(i=0;i<girl.length;i++){
				if(girl[i]>7){
					SMIDlet.BuildInfo(GirlStr[i][1], GAME_WD - 26);
					break;
				}
			}
			
			gamestate=0;
			waitTime=1;
			EventIndex=0;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			waitTime=120;
			SelectGameMenu();
			curkey = 0;
			return;			
		}


		// The menu key steps a confirmation back to its list by subtracting 8 (20 to 12, 23 to 15)
		// and opens the in-game menu from the field.
		if(curkey==KEY_MENU){
			if(gamestate>=20 && gamestate<=26)	{
				gamestate-=8;
			}
			if(gamestate==0){
				state=22;			
				maxmenu=GameStr.length;
				menusel=0;
			}
        }
		
		else if (curkey == KEY_MENU_OK || curkey == KEY_MENU_OK_1) {			
				// OK opens the shop from the field or completes a confirmed purchase; each
				// purchase deducts the price, queues a result note and replays the reveal.
				switch (gamestate) {
				case 0:
					SetClipIn();					
					InfoTitle=null;
					gamestate=10;
					menusel=0;
	            	maxmenu=Menu1.length;
					break;
				case 20:
					// Hiring a mascot clears every counter first, so only the new one, at
					// GirlTime, is active.
					for(i=0;i<girl.length;i++)
						girl[i]=0;
					girl[menusel]=GirlTime;
					money-=GirlCost[menusel];
					InfoLines=null;
					InfoTitle="完成邀请!";
					// ADStr.length + 1 tells the field to show InfoTitle as the note.
					NoteIndex=(byte)(ADStr.length+1);
					SetClipIn();
					gamestate=0;
					break;
				case 21:
					man[menusel]=1;
					money-=ManCost[menusel];
					InfoTitle="完成雇佣!";
					NoteIndex=(byte)(ADStr.length+1);
					SetClipIn();
					gamestate=0;
					break;
				case 22:			
					for(i=0;i<AD.length;i++)
						AD[i]=0;
					AD[menusel]=ADTime;
					money-=ADCost[menusel];
					// NoteIndex menusel + 1 shows that advert's reaction line.
					NoteIndex=(byte)(menusel+1);
					SetClipIn();
					gamestate=0;
					break;
				case 23:
				case 24:	
				case 25:
				case 26:					
					// Confirmations 23 to 26 map to tier blocks 0, 3, 6 and 9 of building[].
					building[menusel+(gamestate-23)*3]=1;
					money-=BuildingCost[menusel+(gamestate-23)*3];
					InfoTitle="完成建造!";
					NoteIndex=(byte)(ADStr.length+1);
					SetClipIn();
					gamestate=0;
					break;
				default:
					break;
				}
		}
		else{
			// Field movement: a press acts once, and a held key repeats every frame from its
			// second held frame. Left and right scroll the background by 8, and down opens the
			// shop.
			tmpint=0;
			if(oneCursor!=0){
				tmpint=oneCursor;
				oneCursor=0;
				keyLoopCount = 0;
			}
			else if(moveCursor!=0){	
				keyLoopCount++;
				if(keyLoopCount>1)
					tmpint=moveCursor;
			}
			
			switch(gamestate)
			
			{
			case 0:
				switch (tmpint) {		
					case -1:
								mapleft-=8;
								if(mapleft<0)
									mapleft=0;
								
								break;
					case 1:
								mapleft+=8;
								// Stops where the background's right edge meets the screen's.
								if(mapleft>=imgTitle.getWidth()-GAME_WD)
									mapleft=imgTitle.getWidth()-GAME_WD;
								break;		
					case 2:
						SetClipIn();
						InfoTitle=null;
						gamestate=10;
						menusel=0;
		            	maxmenu=Menu1.length;
							break;
					default:
						break;
						}
				break;
			default:
				break;
			}
		}
		curkey = 0;
	}

	private void DrawProgress(byte p) {
		// Blocks until paint has drawn this frame, or until a hide sets stop. It is called from
		// the loop thread while loading.
		percent = p;
		WaitPaint = true;
		repaint();
		serviceRepaints();
		while (WaitPaint && !stop)
			;
	}

	/**
	 * Runs when the canvas is shown. It restarts music when sound is on, and starts a new loop
	 * thread only if the previous one has left run, which it marks with act_stop; pending input is
	 * cleared first so no old key is acted on.
	 */
	public void showNotify() {
		if (stop) {
			stop = false;
			if (Snd) {
				try {
					m_player.close();
					initSound();
					m_player.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (SMIDlet.act_stop) {
				System.gc();
				SMIDlet.act_stop = false;
				moveCursor = 0;
				oneCursor = 0;
				curkey = 0;
				new Thread(this).start();
			}
		}
	}

	/**
	 * Stops music and sets stop; the loop leaves run on its next pass, and a repaint wait in
	 * progress ends because it also checks stop.
	 */
	public void hideNotify() {
		if (Snd) {
			try {
				m_player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stop = true;
	}

	/**
	 * Save record layout, 118 bytes: money at 0, person at 4, mood at 20, building at 48..59, girl
	 * at 60..64, man at 65..68, AD at 69..72, level at 74, the name at 90..109 (two bytes a
	 * character, zero-padded) and AllTime at 114. Ints are four bytes, high byte first.
	 */
	private static boolean saveGame() {
			byte[]data=new byte[118];
			SMIDlet.Int2Byte(data, 0, money);
			SMIDlet.Int2Byte(data, 4, person);
			SMIDlet.Int2Byte(data, 20, mood);
	    	System.arraycopy(building, 0,data, 48, 12);
	    	System.arraycopy(girl ,0,data, 60,5);
	    	System.arraycopy(man, 0,data, 65,4);
	    	System .arraycopy(AD ,0,data, 69,4);
	    	data[74]=(byte)level;	    	
	    	// Name bytes are copied at two per character and the rest up to 110 zeroed, so a
	    	// three-character name fills 90 to 95.
	    	System.arraycopy(SMIDlet.Unicode2Byte(KingName),0,data, 90, KingName.length()<<1);
	    	for(i=90+(KingName.length()<<1);i<110;i++)
	    		data[i]=0;
	    	
	    	SMIDlet.Int2Byte(data, 114, AllTime);
	    	
		   //RMS
	    try{	      	
	    	
		    	// Creates the store if needed; record 1 is overwritten, or added when it does not
		    	// exist yet.
		    	RecordStore pRecord = RecordStore.openRecordStore("game", true);
				try {
					pRecord.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException iride) {
					try {
						pRecord.addRecord(data, 0, data.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				pRecord.closeRecordStore();
	    	return true;
	    }catch(Exception e){
	    	System.out.println("savegame err");
	    }
		return false;
	}

	/**
	 * Loads record 1 of "game" into the game fields. A missing record, any exception or a length
	 * other than 118 returns false, and the fields change only after the length check.
	 */
	private static boolean readGame() {		
		    try{
		    	RecordStore pRecord = RecordStore.openRecordStore("game", true);
		    	byte[]data;
		    	try{
		    		// The store is closed even if the read throws.
		    		data =pRecord.getRecord(1);
		    	}finally{
		    		pRecord.closeRecordStore();
		    	}
				if(data.length==118){
					 money=SMIDlet.Byte2Int(data, 0);
					 person=SMIDlet.Byte2Int(data, 4);
					 mood=SMIDlet.Byte2Int(data, 20);
				   System.arraycopy(data,48,building,0, 12);
				   System.arraycopy( data,60,girl, 0,5);
				   System .arraycopy(data,65,man ,0, 4);
				   System.arraycopy(data,69,AD , 0,4);
    				  // level is read back as a signed byte.
    				  level=data[74];
	    				 KingName=SMIDlet.Byte2Unicode(data, 90, 109).trim();
	    			 AllTime=SMIDlet.Byte2Int(data, 114);
				}
				else
					return false;
					
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
	
		return true;
	}
	
	
	
	/**
	 * Writes the 60-byte settings record: score at 1, name at 10 to 29 and phone at 30 to 59, each
	 * text two bytes a character and zero-padded. Failures are printed and ignored.
	 */
	private static void savePara() {
		byte[] bflag;
		 try{
		    	
		    	RecordStore pRecord = RecordStore.openRecordStore("para", true);
		    	bflag =new byte[60];
		    	SMIDlet.Int2Byte(bflag, 1, thisScore);
		    	System.arraycopy(SMIDlet.Unicode2Byte(KingName),0,bflag, 10, KingName.length()<<1);
		    	for(i=10+(KingName.length()<<1);i<30;i++)
		    		bflag[i]=0;
		    	System.arraycopy(SMIDlet.Unicode2Byte(MobileNo),0,bflag, 30, MobileNo.length()<<1);
		    	for(i=30+(MobileNo.length()<<1);i<60;i++)
		    		bflag[i]=0;
		    
		    	try {
					pRecord.setRecord(1, bflag, 0, bflag.length);
				} catch (InvalidRecordIDException iride) {
					try {
						pRecord.addRecord(bflag, 0, bflag.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	pRecord.closeRecordStore();
		 }catch(Exception e){
		    	System.out.println("savepara err");
		 }
	}
	
	
	/**
	 * Reads the settings record back; on any failure the fields keep their current values.
	 */
	private static void readPara() {
		
		try{

	    	RecordStore pRecord = RecordStore.openRecordStore("para", true);
	    	byte[] bflag;
	    	try{
	    		bflag = pRecord.getRecord(1);
	    	}finally{
	    		pRecord.closeRecordStore();
	    	}
				 thisScore=SMIDlet.Byte2Int(bflag, 1);
	    	 KingName=SMIDlet.Byte2Unicode(bflag, 10, 29).trim();
	    	 MobileNo=SMIDlet.Byte2Unicode(bflag, 30, 59).trim();
		}catch(Exception e){
			System.out.println("readPara err");
		}
	}
	
	/**
	 * Capacity is INIT_PERSON plus the BuildingData of each owned building; it uses the shared i.
	 */
	private static int getMaxPerson(){
		int cnt=INIT_PERSON;
		for(i=0;i<building.length;i++){
			if(building[i]>0)
				cnt+=BuildingData[i];
		}
		return cnt;
	}
	
	/**
	 * Zeroes all holdings and elapsed time, then sets money, visitors and mood by level; a level
	 * outside 0 to 2 leaves those three unchanged.
	 */
	private static void initData(){
		AllTime=0;
		for(i=0;i<building.length;i++)
			building[i]=0;
		for(i=0;i<girl.length;i++)
			girl[i]=0;
		for(i=0;i<man.length;i++)
			man[i]=0;
		for(i=0;i<AD.length;i++)
			AD[i]=0;
		switch(level){
		case 0:
			money=5000;
			person=100;
			mood=6000;
			break;
		case 1:
			money=1500;
			person=100;
			mood=6000;
			break;
		case 2:
			money=1000;
			person=100;
			mood=6000;	
			break;
		}
	}
	/**
	 * Switches from menu to play: frees the menu images before loading the field ones, resets
	 * field counters and offsets, starts the reveal and restarts music if sound is on. It runs for
	 * both new and loaded games, so it leaves money and holdings alone.
	 */
	private void newGame() {
		Gaming=true;
		imgTitle=null;		
		imgBack=null;
		
		System.gc();
		// The player is closed before the images load and rebuilt after.
		if(Snd){
		try{
			m_player.close();
		}catch(Exception E){
			E.printStackTrace();
		}
		}
			imgTitle=LoadImage("/bg.png");
			imgGirl=LoadImage("/girl.png");
			imgDoor=LoadImage("/door.png");
		
		for(i=0;i<girl.length;i++){
			if(girl[i]>7){
				SMIDlet.BuildInfo(GirlStr[i][1], GAME_WD - 26);
				break;
			}
		}
		animation=0;
		mapleft=0;
		second=0;
		EventIndex = 0;
		NoteIndex=0;
		AlarmPerson=0;
		GIRL_NUM=5;
		Clip_SX=GAME_LEFT;
		Clip_SY=GAME_TOP;
		Clip_WD=GAME_WD;
		Clip_HI=GAME_HI;
		SetClipIn();
		infoTop=0;
		curkey=0;
		moveCursor=0;
		if(Snd){
			try{
			initSound();
			m_player.start();
		}catch(Exception E){
			E.printStackTrace();
		}
		}
		
	}
	
	/**
	 * Score starts at 50000 and loses 1 per 5 ticks, with 1 as the minimum: 600 ticks give 49880.
	 */
	private static int CalcScore(){
		int score=50000;
		score-=AllTime/5;
		if(score<=0)
			score=1;
		
		return score;
	}
	
	/**
	 * Loads the shared images, drawing progress at 50, 60 and 80 between groups; state 100 shows
	 * 100 once it returns.
	 */
	private void loadRes() {
		imgIcon=LoadImage("/icon.png");
		
		DrawProgress((byte) 50);
		Img_I_consulting_R=LoadImage("/consulting_room_I.png");
		Img_A_consulting_R=LoadImage("/consulting_room_A.png");
		Img_I_injection_R=LoadImage("/injection_room_I.png");
		Img_A_injection_R=LoadImage("/injection_room_A.png");
		Img_I_hairDressing_R=LoadImage("/hairDressing_I.png");
		Img_A_hairDressing_R=LoadImage("/hairDressing_A.png");
		Img_I_cabinet=LoadImage("/cabinet_I.png");
		Img_A_cabinet=LoadImage("/cabinet_A.png");
		
		DrawProgress((byte) 60);
		imgAllMan=LoadImage("/ren.png");
		imgNurse = new Image[2];
		imgNurse[0] = getImage("/ren.png",0,27,26,27);
		imgNurse[1] = getImage("/ren.png",26,27,26,27);
		imgTraining=LoadImage("/training.png");
		imgNum=LoadImage("/num.png");
		imgArrow=LoadImage("/arrow.png");
		DrawProgress((byte) 80);
		imgYesNo=LoadImage("/yesno.png");
		imgYes=LoadImage("/yes.png");
		imgNo=LoadImage("/no.png");
		imgMi=LoadImage("/mi.png");
	}
	
	
	
	/**
	 * Loads a sheet, crops the given rectangle into a new image and drops the sheet; loadRes cuts
	 * 26x27 cells from row 1 with it.
	 */
	public static Image getImage(String filename,int x,int y,int width,int height)
	{
		Image srcImage = Kernel.LoadImage(filename);
		Image outImage = Image.createImage(srcImage,x,y,width,height,Sprite.TRANS_NONE);
		srcImage=null;
		System.gc();
		return outImage;
	}

	/**
	 * Runs on the UI thread. On the title menu it acts at once; elsewhere it dismisses dialogs or
	 * records the key for the loop thread.
	 */
	public void keyPressed(int key) {
		if(state==3){

			// Cleared before the menu acts: a dialog it opens sets wait_key from the loop thread.
			wait_key=false;
			// Up or left and down or right move the title selection with wrap-around.
			switch (getGameAction(key)) {
			case Canvas.UP:
			case Canvas.LEFT:
				menusel--;
				if (menusel >= 0) {

				} else {
					menusel = MainStr.length-1;					
				}
				break;
			case Canvas.RIGHT:
			case Canvas.DOWN:
				menusel++;
				if (menusel < MainStr.length) {

				} else {
					menusel = 0;
				}
				break;
			case Canvas.FIRE:
				curkey = key;
				SelectMenu();
				// 继续检查软键
			default:
				if (key == KEY_CANCEL || key == 7) {
					curkey = key;
					SelectMenu();
				}
				break;
			}
			return;
		}
			// An open dialog takes every key. In states 9 and 17 up and down scroll; in 17 only -7
			// or 7 closes it, in 9 any other key does, and other dialogs close on any key.
			if (wait_key) {
				if(state==9||state==17){
					int keycode = getGameAction(key);
					if ((keycode == Canvas.UP || key == KEY_UP) && moveCursor!=-2) {
							moveCursor=-2;
							oneCursor=-2;
					} else if ((keycode == Canvas.DOWN || key == KEY_DOWN) && moveCursor!=2) {
							moveCursor=2;
							oneCursor = 2;
					}
					else{
						if(state==17){
							if(key==KEY_CANCEL || key==7){
								wait_key = false;
								curkey = 0;
								oneCursor = 0;
								moveCursor = 0;
							}
						}else{
							wait_key = false;
							curkey = 0;
							oneCursor = 0;
							moveCursor = 0;
						}
					}
				}else{
					wait_key = false;
					curkey = 0;
					oneCursor = 0;
					moveCursor = 0;
				}
				return;
			}
			
			else 
			if (key == DEVICE_LSK
					|| key == KEY_MENU_OK || key == DEVICE_OK1
					|| key == DEVICE_RSK
					|| key == KEY_CANCEL
					|| key == DEVICE_OK
					|| key == DEVICE_DIAL
					|| key == KEY_MENU_OK_2
					|| key == KEY_MENU_OK_1
					|| key == 7
					|| key == 6) 
			{ 
				// Soft key, OK and dial codes, plus 6 and 7, are stored for the loop to act on.
				curkey = key;
			}
		else if (state >= 7 && state <=40 || state>=60 || state == 4) {
			// Directions set both fields only when the held direction changes, so auto-repeat does
			// not queue extra single steps.
			switch (getGameAction(key)) {
			case Canvas.UP:
				if(moveCursor!=-2){
					moveCursor=-2;
					oneCursor=-2;
				}
				break;
			case Canvas.LEFT:
				if(moveCursor!=-1){
					moveCursor=-1;
					oneCursor = -1;
				}
				break;
			case Canvas.RIGHT:
				if(moveCursor!=1){
					moveCursor=1;
					oneCursor = 1;
				}
				break;
			case Canvas.DOWN:
				if(moveCursor!=2){
					moveCursor=2;
					oneCursor = 2;
				}
				break;
			default:
				// Number keys 2, 4, 6 and 8 give the same directions.
				switch (key) {
				case KEY_UP:
					if(moveCursor!=-2){
							moveCursor=-2;
							oneCursor=-2;
						}
					break;
				case KEY_LEFT:
					if(moveCursor!=-1){
						moveCursor=-1;
						oneCursor = -1;
					}
					break;
				case KEY_RIGHT:
					if(moveCursor!=1){
						moveCursor=1;
						oneCursor = 1;
					}
					break;
				case KEY_DOWN:
					if(moveCursor!=2){
						moveCursor=2;
						oneCursor = 2;
					}
					break;
				default:
					break;
				}
				break;
			}

		}
	}

	/**
	 * Acts on curkey or the cursor fields for the title menu (3), difficulty list (21) and in-game
	 * menu (22). It runs on the UI thread for state 3 and on the loop thread otherwise.
	 */
	private void SelectMenu() {
		if (curkey == KEY_MENU_OK || curkey == KEY_MENU_OK_1 || curkey == DEVICE_OK1) {
			switch(state){
			case 3:
				switch (menusel) {
				case 0:
					
					// Start leads to the difficulty list.
					state=21;
					maxmenu=LevelControl.length;
					menusel=0;			
					break;
				case 1:
					// A loaded save goes to 41, skipping initData so the loaded values stay.
					if( readGame()){
						imgTitle=null;						
						imgBack=null;
						System.gc();
						state=41;						
					}else
					{
						// Returns to state 3 after 3 s or a key.
						ShowNote("没有进度", 3000, state);
					}
					menusel=0;
					break;
				case 2:
					ShowIntro();
					repaint();
					break;
				case 3:
					// Turning sound on rebuilds the player before starting it.
					Snd = !Snd;
					
				if (Snd) {
						try{
							m_player.close();
							initSound();
							m_player.start();
							}catch(Exception e){
								e.printStackTrace();					
								}
																			
					} else {		
											
						try{
							
							m_player.stop();
							
						}catch(Exception e)	{		
							e.printStackTrace();					
							}
					}					
					savePara();
					break;
				case 4:
					try {
						Exit();
						
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				tmpint = 0;
				break;
			case 21:
				// Stores the level and opens a name box of at most three characters; state 11
				// waits until commandAction answers.
				state=11;
				level=menusel;
				TopText=new TextBox("请输入您的名字：", KingName, 3, TextField.ANY);
				TopText.addCommand(CmdOK);
				TopText.addCommand(CmdCancel);
				SMIDlet.disp.setCurrent(TopText);
				TopText.setCommandListener(this);
				break;
			case 22:
				switch (menusel) {
				//暂停,保存,读取,声音,说明,主界面
				case 0:
					// Resumes only when a game is running.
					if(Gaming)
						state=40;
					break;
				case 1:
					// A successful save closes after 3 s; a failed one waits for a key.
					if(saveGame())
						ShowNote("保存进度成功", 3000, 40);
					else
						ShowNote("保存进度失败", -1, 40);
					break;
				case 2:
					if(readGame())
						state=41;
					else
						ShowNote("没有进度", 3000, state);
					menusel = 0;
					break;
				case 3:
					Snd = !Snd;
					if (Snd) {
						try{
							m_player.close();
							initSound();
							m_player.start();
							}catch(Exception e){
								e.printStackTrace();
									}									
					} else {
						try{
							m_player.stop();
						}catch(Exception e)	{
							e.printStackTrace();
							}
					}					
					savePara();
					break;
				case 4:
				
					ShowIntro();
					break;
				// Quit to title: reloads the menu images and resets the title menu.
				case 5:
					Gaming=false;
					state=3;
					
					imgTitle=null;
					imgTitle=LoadImage("/title.png");
					imgBack=LoadImage("/back.png");
					
					tmpint=0;
					tmpint2=0;
					menusel=0;
					maxmenu=MainStr.length;
				
					break;
				default:
					break;
				}
				break;
			}
			

		}
		else if (curkey == KEY_CANCEL) {
			switch(state){
			case 20:
				state = 3;
				repaint();
				break;
			case 21:
				state = 3;
				menusel = 0;
				maxmenu = MainStr.length;
				break;
			case 22:
				state = 40;
				break;
			default:
				break;
			}
		} else {
			// Up and left step back, down and right forward, with wrap; held keys repeat every
			// second frame.
			tmpint = 0;
			if(oneCursor!=0){
				tmpint=oneCursor;
				oneCursor=0;
				keyLoopCount = 0;
			}
			else if(moveCursor!=0){	
				keyLoopCount = (keyLoopCount + 1) & 1;
				if(keyLoopCount==0)
					tmpint=moveCursor;
			}
			
			if (tmpint<0) {
				--menusel;
				if (menusel < 0) {
					menusel = maxmenu - 1;
				}
			} else if (tmpint>0) {
				++menusel;
				if (menusel >= maxmenu)
					menusel = 0;
			}
		}
		curkey = 0;
	}

	/**
	 * Handles keys in the shop lists, gamestate 10 to 18: the menu key goes back a level, OK goes
	 * down a level or to a confirmation, and directions move the cursor and refresh the item text.
	 */
	private void SelectGameMenu() {
		if (curkey == KEY_MENU) {
			InfoTitle=null;
			switch(gamestate){
				// Closing the top list replays the reveal and passes through gamestate 1 so the
				// mascot speech is rebuilt.
				case 10:
					SetClipIn();
					gamestate=1;
					repaint();
					break;
				case 11:
				case 12:
				case 13:
				case 14:
					// Back to the top list with the cursor on the list just left, so 13 selects
					// row 2.
					menusel=gamestate-11;
					maxmenu=Menu1.length;
					gamestate=10;					
					break;
				case 15:
				case 16:
				case 17:
				case 18:
					// Back to the room kinds with the cursor on the kind just left.
					menusel=gamestate-15;
					maxmenu=Menu1_1.length;
					gamestate=11;
					break;
			}
		}
		else if (curkey == KEY_MENU_OK || curkey == KEY_MENU_OK_1 
				|| curkey == DEVICE_OK1) {
			InfoTitle=null;
			switch(gamestate)
			{
			case 10:
				switch (menusel) {
					case 0:
						maxmenu=Menu1_1.length;
						menusel=0;
						gamestate=11;	
						break;
					case 1:
						maxmenu=Menu1_2.length;
						menusel=0;
						gamestate=12;	
						break;
					case 2:
						maxmenu=Menu1_3.length;
						menusel=0;
						gamestate=13;	
						break;
					case 3:
						maxmenu=Menu1_4.length;
						menusel=0;
						gamestate=14;	
						break;
					default:
						break;
				}
				MakeIntro();
				break;
			case 11:
				switch (menusel) {
					case 0:
						maxmenu=Menu1_1_1.length;
						menusel=0;
						gamestate=15;							
						break;
					case 1:
						maxmenu=Menu1_1_2.length;
						menusel=0;
						gamestate=16;	
						break;
					case 2:
						maxmenu=Menu1_1_3.length;
						menusel=0;
						gamestate=17;	
						break;
					case 3:
						maxmenu=Menu1_1_4.length;
						menusel=0;
						gamestate=18;	
						break;
					default:
						break;		
				}
				MakeIntro();
				break;
			// Leaf lists check price and ownership; a failure sets an InfoTitle status, success
			// moves to the matching confirmation.
			case 12:
				if(GirlCost[menusel]>money)
					InfoTitle="资金不足";
				else				
				gamestate=20;	
				break;
			case 13:
				if(man[menusel]>0)
					InfoTitle="已经雇佣该人员。";
				else if(ManCost[menusel]>money)
					InfoTitle="资金不足";
				else				
					gamestate=21;
				break;
			case 14:
				if(ADCost[menusel]>money)
					InfoTitle="资金不足";
				else				
				gamestate=22;	
				break;
				
			case 15:
			case 16:
			case 17:
			case 18:
				// The building index is menusel plus 0, 3, 6 or 9 for lists 15 to 18, and the
				// confirmation is gamestate + 8.
				if(building[menusel+(gamestate-15)*3]>0)
					InfoTitle="已经建造该项目。";
				else if(BuildingCost[menusel+(gamestate-15)*3]>money)
					InfoTitle="资金不足";
				else				
					gamestate+=8;
				break;
			default:
				break;
			}
		}else {
			tmpint = 0;
			if(oneCursor!=0){
				tmpint=oneCursor;
				oneCursor=0;
				keyLoopCount = 0;
			}
			else if(moveCursor!=0){	
				keyLoopCount = (keyLoopCount + 1) & 1;
				if(keyLoopCount==0)
					tmpint=moveCursor;
			}
			
			if (tmpint != 0) {
				if (tmpint<0){			
					--menusel;
					if (menusel < 0) {
						menusel = maxmenu - 1;
					}
				} else {
					++menusel;
					if (menusel >= maxmenu)
						menusel = 0;
				}
				// The description follows the cursor.
				MakeIntro();
			}
		}
		curkey = 0;
	}
	/**
	 * Rebuilds the text of the selected item for lists with descriptions (12 and 14 to 18); the
	 * others are left without lines, so DrawGame shows InfoTitle or its default prompt.
	 */
	private static void MakeIntro(){
		InfoTitle=null;
		InfoLines=null;
		switch(gamestate){
		case 12:
			SMIDlet.BuildInfo( GirlStr[menusel][0], GAME_WD - 56);
			break;
		case 14:
			SMIDlet.BuildInfo( ADStr[menusel][0], GAME_WD - 56);
			break;
		case 15:
			SMIDlet.BuildInfo( BuildingStr[menusel], GAME_WD - 56);
			break;
		case 16:
			SMIDlet.BuildInfo( BuildingStr[menusel+3], GAME_WD - 56);
			break;
		case 17:
			SMIDlet.BuildInfo( BuildingStr[menusel+6], GAME_WD - 56);
			break;
		case 18:
			SMIDlet.BuildInfo( BuildingStr[menusel+9], GAME_WD - 56);
			break;
		default:
			break;
		}
	}
	/**
	 * Only the held direction is cleared; an unconsumed oneCursor still gives one step.
	 */
	public void keyReleased(int key) {
		moveCursor=0;
	}

	/**
	 * Answers the TextBox. State 11 takes a non-empty name, saves it and shows the intro; state 14
	 * takes an 11-character number and opens a connecting dialog whose loop of 1 rounds to 0, so
	 * it passes straight to state 61. Cancel returns to the screen before.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if (cmd == CmdOK) {
			if (state == 11) {
				if (TopText.getString().compareTo("") != 0) {
					KingName = TopText.getString();
					savePara();
					state = 12;
					SMIDlet.disp.setCurrent(this);
				}
			} else if (state == 14 && TopText.getString().length() == 11) {
				MobileNo = TopText.getString();
				savePara();
				ShowInfoDialog("上传成绩", "正在连接......", 1, 61);
				SMIDlet.disp.setCurrent(this);
			}
		} else if (cmd == CmdCancel) {
			if (state == 11) {
				state = 21;
				SMIDlet.disp.setCurrent(this);
			} else if (state == 14) {
				state = 20;
				SMIDlet.disp.setCurrent(this);
			}
		}
	}

	/**
	 * Four widths of the letter a in CurrentFont.
	 */
	public final int nWordLen = CurrentFont.charWidth('a')<< 2;
	 
		 /**
		  * Connection and streams of the last openStr call.
		  */
		 HttpConnection con;
		 InputStream in;
		 OutputStream os;
		/**
		 * Reads the whole reply at url as UTF-8 text through the MIDlet's reader, blocking the
		 * calling thread, the game loop, until done. Any failure closes what was opened and
		 * returns a fixed busy message instead of throwing.
		 */
		public String openStr(String url) throws IOException
		 {
		 System.out.println("opening");
		 String TempStr;
		 
		 try
		 {
			con = (HttpConnection) Connector.open(url);
		 
		 in = con.openInputStream();
		
		 pMain.EasyReader(in,"UTF8");
		 TempStr=pMain.readAll();
		 System.out.println("get=" + TempStr + "=get");
		 in.close();
		 con.close();
		
		 return TempStr;
		}
	catch (Exception ioe)
	{
		ioe.printStackTrace();
		try{
			if(in!=null)
				in.close();
			if(con!=null)
				con.close();
		}catch(Exception e){}
	
		return "网络忙，请稍候再试!";
		}
	}
	
	
}
