/*
 * Runs a two-player sea battle over a web server. It builds the menus, stores the account name and
 * password, and handles login and the match flow. It also holds the board state that the canvases
 * draw. commandAction turns a user choice into an action code and starts a worker thread. That
 * thread's run() performs one server exchange and, through starter(), chains to the next action.
 * The worker writes the shared fields (the two maps, turn, screen, frame) and then calls repaint,
 * so the canvas reads them. The polling loops stop when waiting or pollGame is cleared, or when
 * watingThread is replaced by a newer thread.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Is both the command listener for every form and list and the Runnable behind every worker
 * thread, so run() must read the field action to know which task it was started for.
 */
public class Duel extends MIDlet implements CommandListener, Runnable {

	/*variables for muliplayer games*/
	int pollGame=0; /* 1 while the opponent's shots are polled from the server */
	int version=12; /* client version sent at login */
	/**
	 * Written just before each new Thread(this) is started; a thread that starts after action has
	 * been overwritten runs the newer task.
	 */
	int action=0; /* task executed by run() */
	int gameType=0; /* 1-challenge other players, 2-accept a challenge */
	int gameId=0; /* Id of the game to play */
	int screen=1; /* shown map: 1-own, 2-opponent */
	/**
	 * Cell codes on the own map: 0 water, 1 ship, 2 an enemy shot into water, 3 an enemy shot that
	 * hit a ship.
	 */
	int[][] map=new int[10][10]; /*own map */
	/**
	 * Cell codes on the opponent map: 0 unknown, 1 hit ship, 2 known water (a miss or a cell ruled
	 * out around a sunk ship).
	 */
	int[][] opMap=new int[10][10]; /*opponent map */
	/**
	 * Indexed in parallel with the entries of playersList; grow() enlarges it when a list is
	 * longer.
	 */
	int[] gameIds=new int[200]; /* game ids of the players list */
	int waiting=0; /* is player waiting for other player? */
	/**
	 * Indexed in parallel with the entries of receivedList and enlarged by grow() like gameIds.
	 */
	int[] playerIds=new int[300]; /* player ids of the received list */
	int turn=0; /* 1-player may shoot, 99-player may not shoot */
	/**
	 * Cursor on the opponent map; fire() copies it into hitX/hitY.
	 */
	int cursorX=0;
	int cursorY=0;
	/**
	 * Target of the shot in progress, fixed by fire() so that moving the cursor meanwhile does not
	 * change what case 10 of run() sends or marks.
	 */
	int hitX=0;
	int hitY=0;
	/**
	 * Last enemy shot parsed from a polling response.
	 */
	int enemyShotX=0;
	int enemyShotY=0;
	int startGame;
	/**
	 * Set to 1..5 before each repaint of an enemy-shot animation step.
	 */
	int frame; /* frame of the hit animation */
	/**
	 * Pause in milliseconds after each polling request in case 2 of run().
	 */
	long interval=2000;

	/*device and game variables*/
	boolean is_color;
	/**
	 * True once a battle has started, which adds a sixth main-menu entry (index 5) leading back to
	 * canvas; cleared when a game is won or lost.
	 */
	boolean noBack=false;
	/**
	 * Checked before connecting; while false, choosing a game mode returns to the placement
	 * canvas.
	 */
	boolean shipsPlaced=false;

	/* graphics */
	Image ico_new;
	Image ico_acc;
	Image ico_end;
	Image ico_info;
	Image ico_help;
	Image ico_back;

	String response="";
	String pref=""; /* returned by login, sent as pref */
	String login="";
	String password="";
	/**
	 * Ship cells in the form x<row>,<col>x per cell; for ships at (0,1) and (0,2) it is
	 * "x0,1xx0,2x".
	 */
	String boardCode=""; /* xXx- coded field for comunication with server */
	String session_id=""; /*id of player: returned by login */
	/**
	 * Replaced in startApp() by the Duel-Server application property when that property is set.
	 */
	String serverUrl="http://game.example/duel/m/";

	/*user interface elements */
    List menuList;
    List modeList;
    List playersList;
    List receivedList;
	Alert alert;
    AccountStore store;
	StringItem statusItem;
	StringItem helpItem;
	StringItem infoItem;
	Form loginForm;
	Form statusForm; /* status info for user */
	Form helpForm; /* help and info pages */
	Form infoForm;
    TextField nameField;
    TextField pswField;
    Command menuButton;
    Command connectButton;
    Command doneButton;
    Command saveButton;
    Command refreshButton;
    Command takeButton;
    Command declineButton;
    Command backButton;
    Canvas canvas;
    Canvas gameCanvas;
	/**
	 * Obtained in the field initializer, so it is ready before the constructor shows the splash
	 * canvas.
	 */
	Display dis=Display.getDisplay(this);
	/**
	 * The current worker; loops in cases 6 and 7 of run() exit once this field no longer points to
	 * their own thread.
	 */
	Thread watingThread;

    // Constructor
    public Duel() {
		/*start program */
    	is_color=dis.isColor();
        // The splash screen is shown before startApp() runs, so the commands and text fields do
        // not exist yet.
        canvas = new SplashCanvas(this);
        dis.setCurrent(canvas);
    }

    // Starting the Application
    public void startApp() {
		/*elements of user interface */
    	alert=new Alert(" ");
    	alert.setType(AlertType.CONFIRMATION);
    	alert.setTimeout(Alert.FOREVER);
       	menuButton= new Command ("Menu", Command.BACK, 2);
       	connectButton= new Command ("Login", Command.SCREEN, 2);
       	doneButton= new Command ("Hotovo", Command.SCREEN, 2);
       	saveButton= new Command ("Uloz", Command.SCREEN, 2);
       	refreshButton= new Command ("Obnovit", Command.SCREEN,2);
       	takeButton= new Command ("Prijmout", Command.SCREEN,2);
       	declineButton= new Command ("Odmitnout", Command.SCREEN,2);
       	backButton= new Command ("Zpet", Command.BACK,2);
       	nameField= new TextField("Jméno","",20,TextField.ANY);
       	pswField=new TextField ("Heslo","",20, TextField.PASSWORD);
       	// Read after the other elements are built; without the property the default serverUrl
       	// stays.
       	if (getAppProperty("Duel-Server")!=null) { /* server address from the JAD */
       		serverUrl=getAppProperty("Duel-Server");
       	}
    }

	/**
	 * Rebuilds the main menu from scratch on each call and makes it the current screen.
	 */
	public void showMenu() {

		/*initialize data, for gc*/
    	ico_new=null;
		ico_acc=null;
		ico_end=null;
		ico_info=null;
		ico_help=null;
		ico_back=null;

        try{
    		// Icons load only on colour displays; otherwise, or when loading throws, the entries
    		// get null images and the menu still builds.
    		if(is_color) {
				ico_new = Image.createImage("/ico/ico_new_c.png");
				ico_acc = Image.createImage("/ico/ico_acc_c.png");
				ico_end = Image.createImage("/ico/ico_end_c.png");
				ico_info = Image.createImage("/ico/ico_info_c.png");
				ico_help = Image.createImage("/ico/ico_help_c.png");
				ico_back = Image.createImage("/ico/ico_back_c.png");
    		}
        }
        catch(Exception ex) {

        }
         // Create menu

        menuList=null;
        System.gc();
		menuList=new List("Menu",List.IMPLICIT);
		menuList.append(" Nova hra",ico_new);
		menuList.append(" Ucet",ico_acc);
		menuList.append(" Napoveda",ico_help);
		menuList.append(" Info",ico_info);
		menuList.append(" Konec",ico_end);
		// Index 5 exists only while noBack is true, which matches case 5 in commandAction.
		if (noBack) {
		menuList.append(" Zpet",ico_back);
		}
		menuList.setCommandListener(this);
        dis.setCurrent(menuList);

	}

    /**
     * Offers challenge (index 0), accept (1) and back to the main menu (2); commandAction handles
     * these only for List.SELECT_COMMAND.
     */
    public void showGameMenu() {

    	modeList=null;
    	System.gc();
		modeList= new List ("Hra", List.IMPLICIT);
		modeList.append(" Vyzvat ostatni",null);
		modeList.append(" Prijmout vyzvu",null);
		modeList.append(" Hlavni menu",null);
		modeList.setCommandListener(this);
		dis.setCurrent(modeList);

    }
    // Suspending
    public void pauseApp() {
    }

    // Stopping the Application
    public void destroyApp(boolean unconditional) {
		// Clearing both flags makes the polling loops in run() stop at their next check.
		waiting=0;
		pollGame=0;
		watingThread=null;
		System.gc();
        notifyDestroyed();
    }

    // CommandListener
    public void commandAction(Command cmd, Displayable disp) {

		/*command for refresing list of players */
        if(cmd == refreshButton) {
			// Action 4 fetches the list of open games again; a polling loop in progress leaves its
			// next check because watingThread now points elsewhere.
			action=4;
			watingThread=null;
			System.gc();
			watingThread=new Thread(this);
			watingThread.start();
		}

		/*action from main menu: */
        if (disp == menuList)
        {
			switch(menuList.getSelectedIndex())
			{
                case 0: /*new game */

					/*initialize map */
		            for (int i = 0; i < 10 ; ++i) {
		    			for (int ii = 0; ii < 10 ; ++ii) {
			            	map[i][ii]=0;
			            	opMap[i][ii]=0;
		    			}
		    		}

					/*cancel  previous run */
					watingThread=null;
					pollGame=0;
					waiting=0;
					canvas=null;
					gameCanvas=null;
					System.gc(); /* gargbage collection */
					gameCanvas = new ShipPlacementCanvas(this); /*initialize new game */
					dis.setCurrent(gameCanvas);
					menuList=null; /* garbage collection */
					System.gc();

					break;
                case 1: /*account */
                	store = new AccountStore();
			   	    String dat = store.load(); /* load data */
					store=null;
			 	    System.gc();
			   	    // The stored data is expected as name|password, which the save branch writes;
			   	    // an empty string leaves both fields unchanged.
			   	    if(dat.length()>0) { /*if was succesfully loaded */
						nameField.setString(dat.substring(0,dat.indexOf('|',0)));
			    		pswField.setString(dat.substring(dat.indexOf('|',0)+1));
					}
					// deleteAll detaches nameField and pswField from the old form so they can be
					// appended to the new one.
					if (loginForm!=null) loginForm.deleteAll(); /* the text fields may belong to one form only */
					loginForm=null; /*garbage collection */
					System.gc();
					loginForm=new Form("Login"); /* create new login form */
					loginForm.append(nameField);
					loginForm.append(pswField);
					loginForm.addCommand(saveButton);
					loginForm.setCommandListener(this);
					dis.setCurrent(loginForm);
					break;
				case 2: /*to Help message */
					helpForm=null;
					helpItem=null;
					System.gc(); /*initialize data - garbage collection */
					String help="Tvorba mapy : 2 a 8 - vyber lodi, 5- potvrzeni, 2, 4, 6, 8 - pohyb "+
						"po mape, 1- zmena orientace, 5-umisteni. Bitva : 2, 4, 6 a 8 - pohyb kurzoru, strelba : 5, prepinani obrazovek - *.\n"+
						"Vice na http://game.example/duel/";
					helpForm=new Form("Napoveda");
					helpItem=new StringItem("",help);
					helpForm.append(helpItem);
					helpForm.addCommand(menuButton);
					helpForm.setCommandListener(this);
					dis.setCurrent(helpForm);
					break;
 				case 3: /* to info message */
					infoForm=null;
					infoItem=null;
					System.gc();
					String info="DUEL sea battle, verze 1.0, vyrobil Autor (c) 2003";
					infoForm=new Form("Info");
					infoItem=new StringItem("",info);
					infoForm.append(infoItem);
					infoForm.addCommand(menuButton);
					infoForm.setCommandListener(this);
					dis.setCurrent(infoForm);
					break;
				case 4: /* close */

					destroyApp(true);
					break;
				case 5: /* back to program */

					// Returns to the battle canvas that accPlayer() created.
					dis.setCurrent(canvas);
					break;
			}
        }

		/*save login data */
		if (disp == loginForm && cmd == saveButton)
		{
			store=new AccountStore();
			// Uses the same name|password layout that the load branches split on the first '|'.
			store.save(nameField.getString()+"|"+pswField.getString());
			showMenu();
			store=null;
        	System.gc();
        }

		/*go to main menu */
        if (cmd == menuButton)
        {
			helpForm=null;
			infoForm=null;
			helpItem=null;
			infoItem=null;
			System.gc();
			waiting=0;
			showMenu();
		}

		// Reached from a status form or a list, and leads back to the placement canvas rather than
		// the battle.
		if (cmd == backButton) dis.setCurrent(gameCanvas);

		/*start action according to selection of above menu */
		if (disp == modeList && cmd == List.SELECT_COMMAND)
		{
			switch (modeList.getSelectedIndex()) {
				case 0: /*challenge other players */
				// The challenger checks ship placement before reading the account; the accept
				// branch below does it in the reverse order.
				if (shipsPlaced) {
					gameType=1;
					store=null;
					System.gc();
					store=new AccountStore();
		   	        String dat=store.load(); /* load data */
		   	        if(dat.length()>0) {
		   	        	// The same split as in the account screen: the name before the first '|',
		   	        	// the password after it.
		   	        	login=dat.substring(0,dat.indexOf('|',0));
		   	        	password=dat.substring(dat.indexOf('|',0)+1);

		   	        	showStatus("Login :","\nPripojuji se k serveru ...");

						// Action 1 logs in; acceptLogin() then picks action 3 or 4 from gameType.
						action=1;
						store=null;
						watingThread=null;
						modeList=null;
						System.gc(); /*garbage collection */
						watingThread=new Thread(this);
						watingThread.start();
					} else {
						showError(6);
					}
 				} else {
	            	// Without placed ships the player is sent back to the placement canvas.
	            	dis.setCurrent(gameCanvas);
    	        }
					break;
				case 1: /*connecting to wait for invitation */
				{
					gameType=2;
					store=new AccountStore();
		   	        String dat=store.load(); /* load data */
		   	        if(dat.length()>0) {
		   	        	login=dat.substring(0,dat.indexOf('|',0));
		   	        	password=dat.substring(dat.indexOf('|',0)+1);
		   	        	if (shipsPlaced) {
		   	        		showStatus("Login :","\nPripojuji se k serveru ...");
							action=1;
							store=null;
							watingThread=null;
							modeList=null;
							System.gc(); /*garbage collection */
							watingThread=new Thread(this);
							watingThread.start();
						}
						else {
							dis.setCurrent(gameCanvas);
						}
					} else {
        				showError(6);
		 			}
					break;
				}
				case 2: /* cancel selection, show menu */
					showMenu();
					break;
			}
		}

		// A selection or the take command joins the highlighted open game via action 5.
		if (disp == playersList && (cmd == List.SELECT_COMMAND || cmd == takeButton)) {

			action=5;
			showStatus("Pripojeni :","\nPripojuji se k serveru ...");
			watingThread=null;
           	System.gc(); /*garbage collection */
			watingThread=new Thread(this);
			watingThread.start();

		}

		// Accepting the highlighted challenger stops the waiting loop first (waiting=0) and then
		// runs action 8.
		if (disp == receivedList && (cmd == List.SELECT_COMMAND || cmd == takeButton)) {

			waiting=0;
			watingThread=null;
			System.gc();
			action=8;
			watingThread=new Thread(this);
			watingThread.start();

		}

		// Declining also stops waiting; action 11 later restarts it with starter(6).
		if (disp == receivedList && cmd == declineButton) {
			waiting=0;
			watingThread=null;
			System.gc();
			action=11;
			watingThread=new Thread(this);
			watingThread.start();
		}

    }

   	/**
   	 * Runs the task chosen by action on the worker thread. Failed requests become a fallback
   	 * response ("0", "-", "" or " "), so the handling code takes its normal error or retry path
   	 * instead of throwing.
   	 */
   	public void run() {

		/* main actions of program is excadet here by inner dialogues between client and server*/

		switch (action) {
			case 1: /*login */
			{
				try{
			 		// The request returns a string whose first character is a status: 1 success, 0
			 		// failure, 9 outdated client.
			 		response= ServerLink.request(serverUrl+"login.php","l="+login+"&p="+password+"&ver="+version);
				}
		        catch (Exception ex) {
					response="0";
				}
				/*see, if everything was OK*/
				String result=response.substring(0,1);

				/*mapping response of server */

				if (result.equals("1")) {
					// A success reply is parsed as a status character, one more skipped character,
					// the session id up to the first newline, then pref. For "1 s7\nAB",
					// session_id is "s7" and pref is "AB".
					session_id=response.substring(2,response.indexOf('\n',2));
					pref=response.substring(response.indexOf('\n',2)+1);
					acceptLogin(session_id);
				}
				if (result.equals("0")) {
					showError(1);
				}
				if (result.equals("9")) {
					showStatus("","Vase verze je neaktualni, updatujte na game.example/duel/");
					try {
						Thread.sleep(5000);
	   				}
					catch(Exception ex) {
					}
					showMenu();
				}
				break;
			}

			case 2: /* wait for the opponent's shots */
				// Polls until a reply hands the turn back or ends the game; each reply is read
				// only after sleeping interval milliseconds.
				while (pollGame==1) {
					System.gc();
					try{
				 		response= ServerLink.request(serverUrl+"gaming.php","id="+session_id+"&gid="+gameId+"&gtyp="+gameType);
					}
			        catch (Exception ex) {
						response="-";
					}
					try {
						Thread.sleep(interval);
	   				}
					catch(Exception ex) {
					}
					// Any other first character, including the "-" set on a failed request, is
					// ignored and the poll repeats.
					if (!response.substring(0,1).equals("0") && !response.substring(0,1).equals("1")
							&& !response.substring(0,1).equals("2")) {
						continue;
					}
					switch (Integer.parseInt(response.substring(0,1))) {
						// Status 0: the opponent hit and shoots again, so the shots are drawn and
						// polling continues.
						case 0: /* opponent keeps shooting */
							if (response.length()>1) {
								startGame=1;
								// Shots come as x<row>,<col>x blocks after a skipped first
								// character. For shots "x3,4xx5,6x", begin=1 gives "3,4" up to the
								// x at index 4; begin=6 gives "5,6" up to index 9, and 9 < 10-1
								// fails, so the loop ends. The row is read as one digit and the
								// column as the rest.
								String shots=response.substring(1);
								int begin=1;
								int stop=0;
								while (stop<shots.length()-1) {
									stop=shots.indexOf('x',begin);
									String shot=shots.substring(begin,stop);
									enemyShotX=Integer.parseInt(shot.substring(0,1));
									enemyShotY=Integer.parseInt(shot.substring(2));
									// Coordinates outside 0..9 are skipped so the array index
									// cannot go out of range.
									if (!onMap(enemyShotX,enemyShotY)) {
										begin=stop+2;
										continue;
									}
									// A water cell becomes 2 and is animated over five 140 ms
									// frames; a cell already 2 or 3 is left as is with no
									// animation.
									if (map[enemyShotX][enemyShotY]==0) {
										map[enemyShotX][enemyShotY]=2;
										for (int step=1;step<6;step++) {
											frame=step;
											screen=1;
											canvas.repaint();
											try {
												Thread.sleep(140);
											}
											catch(Exception ex) {
											}
										}
									}
									// Runs after the water check, but a cell just set to 2 cannot
									// match 1, so at most one of the two branches applies to a
									// shot.
									if (map[enemyShotX][enemyShotY]==1) {
										map[enemyShotX][enemyShotY]=3;
										for (int step=1;step<6;step++) {
											frame=step;
											screen=1;
											canvas.repaint();
											try {
												Thread.sleep(140);
											}
											catch(Exception ex) {
											}
										}
									}
									begin=stop+2;
								}
							}
							break;
						// Status 1: the opponent missed. After the shots are drawn, the own map
						// stays visible for 1.5 s, then the turn passes to the player and the
						// opponent map is shown.
						case 1: /* opponent missed, player's turn */
							if (response.length()>1) {
								startGame=1;
								String shots=response.substring(1);
								int begin=1;
								int stop=0;
								while (stop<shots.length()-1) {
									stop=shots.indexOf('x',begin);
									String shot=shots.substring(begin,stop);
									enemyShotX=Integer.parseInt(shot.substring(0,1));
									enemyShotY=Integer.parseInt(shot.substring(2));
									if (!onMap(enemyShotX,enemyShotY)) {
										begin=stop+2;
										continue;
									}
									if (map[enemyShotX][enemyShotY]==0) {
										map[enemyShotX][enemyShotY]=2;
										for (int step=1;step<6;step++) {
											frame=step;
											screen=1;
											canvas.repaint();
											try {
												Thread.sleep(140);
											}
											catch(Exception ex) {
											}
										}
									}
									if (map[enemyShotX][enemyShotY]==1) {
										map[enemyShotX][enemyShotY]=3;
										for (int step=1;step<6;step++) {
											frame=step;
											screen=1;
											canvas.repaint();
											try {
												Thread.sleep(140);
											}
											catch(Exception ex) {
											}
										}
									}
									begin=stop+2;
								}
							}
							try {
								Thread.sleep(1500);
			   				}
							catch(Exception ex) {
							}
							turn=1;
							// Clearing pollGame ends this while loop, so fire() may start the next
							// shot.
							pollGame=0;
							screen=2;
							canvas.repaint();
							break;
						// Status 2: the player lost. The remaining shots are marked without
						// animation before the result is shown.
						case 2: /* player lost */
							pollGame=0;
							if (response.length()>1) {
								String shots=response.substring(1);
								int begin=1;
								int stop=0;
								while (stop<shots.length()-1) {
									stop=shots.indexOf('x',begin);
									String shot=shots.substring(begin,stop);
									enemyShotX=Integer.parseInt(shot.substring(0,1));
									enemyShotY=Integer.parseInt(shot.substring(2));
									if (!onMap(enemyShotX,enemyShotY)) {
										begin=stop+2;
										continue;
									}
									if (map[enemyShotX][enemyShotY]==0) {
										map[enemyShotX][enemyShotY]=2;
										screen=1;
										canvas.repaint();
									}
									if (map[enemyShotX][enemyShotY]==1) {
										map[enemyShotX][enemyShotY]=3;
										screen=1;
										canvas.repaint();
									}
									begin=stop+2;
								}
							}
							showStatus("","Prohral jsi ...");
							try {
								Thread.sleep(2500);
			   				}
							catch(Exception ex) {
							}
							// turn=99 blocks any further shots on the final board.
							turn=99;
							noBack=false;
							screen=1;
							canvas.repaint();
							dis.setCurrent(canvas);
							break;
					}
				}
				break;

			case 3: /* create a new game */
			{
				try{
			 		// The board is sent with an extra leading x in front of boardCode.
			 		response= ServerLink.request(serverUrl+"makegame.php","pole=x"+boardCode+"&id="+session_id+"&pref="+pref);
				}
		        catch (Exception ex) {
					response="0";
				}
				String result=response.substring(0,1);
				if (result.equals("0")) {
					showError(2);
				}
				if (result.equals("1")) {
					// A success reply is "1" followed by the game id; for "142", gameId is 42. The
					// owner then waits for challengers (action 6).
					gameId=Integer.parseInt(response.substring(1));
					waiting=1;
					starter(6);
				}
				break;
			}

			case 4: /*refresh players list menu */
				System.gc();
				try{
			 		response= ServerLink.request(serverUrl+"listgames.php","id="+session_id+"&pref="+pref);
				}
		        catch (Exception ex) {
					response="";
				}
				showPlayers(response);
				break;

			case 5: /* join the selected game */
				// Relies on the list index matching the order in which showPlayers() filled
				// gameIds.
				gameId=gameIds[playersList.getSelectedIndex()];
				try{
			 		response= ServerLink.request(serverUrl+"waitgame.php","id="+session_id+"&gid="+gameId);
				}
		        catch (Exception ex) {
					response="0";
				}
				if (response.equals("0")) {
					showError(5);
					break;
				}
				// Action 7 repeatedly asks whether the owner of that game accepted this player.
				waiting=1;
				starter(7);
				break;

			case 6: /*wait for other players */
				// Refreshes the challenger list every 6 s until waiting is cleared or a newer
				// worker replaces this one.
				while (waiting==1 && watingThread==Thread.currentThread()){
					try{
				 		response= ServerLink.request(serverUrl+"showpl.php","id="+session_id+"&gid="+gameId);
					}
					catch (Exception ex) {
						// A single space is what showReceived() treats as an empty list.
						response=" ";
					}
					showReceived(response);
					try {
						Thread.sleep(6000);
	   				}
					catch(Exception ex) {
					}
				}
				break;

			// Status replies: 0 still waiting, 1 accepted, 2 refused, 3 another player chosen.
			case 7: /* wait for owner of the game to accept */
				while (waiting==1 && watingThread==Thread.currentThread()){
					try{
				 		response= ServerLink.request(serverUrl+"wstatus.php","id="+session_id+"&gid="+gameId);
					}
					catch (Exception ex) {
						response="0";
					}
					if (response.equals("0")) {
						showStatus("Pripojeni :","\nCekam na potvrzeni ...");
					}
					if (response.equals("1")) {
						// response is nulled here, so the checks below call "2".equals(response)
						// and "3".equals(response) to avoid calling a method on null.
						response=null;
						watingThread=null;
						System.gc(); /*garbage collection */
						// With watingThread cleared, this loop ends at its next check after the 6
						// s sleep.
						accPlayer();
					}
					if ("2".equals(response)) {
						waiting=0;
						showStatus("Status:","\nMajitel hry odmitl pripojeni");
						try {
							Thread.sleep(2000);
		   				}
						catch(Exception ex) {
						}
						// After a refusal the list of open games is fetched again (action 4).
						starter(4);
					}
					if ("3".equals(response)) {
						waiting=0;
						showStatus("Status:","\nByl vybran jiny hrac");
						try {
							Thread.sleep(2000);
		   				}
						catch(Exception ex) {
						}
						starter(4);
					}
					try {
						Thread.sleep(6000);
	   				}
					catch(Exception ex) {
					}
				}
				break;

			case 8: /* accept the selected player */
				try{
			 		// Relies on the list index matching the order in which showReceived() filled
			 		// playerIds.
			 		response= ServerLink.request(serverUrl+"accpl.php","id="+session_id+"&pid="+
						playerIds[receivedList.getSelectedIndex()]);
				}
		        catch (Exception ex) {
					response="0";
				}
				if (response.equals("0")) {
					showError(4);
					break;
				}
				accPlayer();
				break;

			// Run only by the joining side (gameType 2), which already has turn=1 from
			// accPlayer().
			case 9: /* send own map to the joined game */
				try{
			 		response= ServerLink.request(serverUrl+"joingame.php","id="+session_id+"&pole=x"+boardCode+"&gid="+gameId);
				}
		        catch (Exception ex) {
					response="0";
				}
				if (response.equals("0")) {
					showError(5);
				}
				break;

			case 10: /* shoot at the opponent's map */
				startGame=1;
				try{
			 		response= ServerLink.request(serverUrl+"shoot.php","id="+session_id+"&gid="+gameId+"&gtyp="+gameType+
						"&tx="+hitX+"&ty="+hitY+"&pref="+pref);
				}
		        catch (Exception ex) {
					response="-";
				}
				// Only 0-3 are valid; anything else, including the "-" from a failed request,
				// re-sends the same shot because hitX/hitY are unchanged.
				if (!response.substring(0,1).equals("0") && !response.substring(0,1).equals("1")
						&& !response.substring(0,1).equals("2") && !response.substring(0,1).equals("3")) {
					starter(10);
					break;
				}
				// The whole response is parsed, so a valid reply is exactly one digit.
				switch (Integer.parseInt(response)) {
					// Miss: the result stays on screen for 1 s, then the own map is shown and
					// polling for the opponent's shots starts (action 2).
					case 0: /* miss, opponent's turn */
						opMap[hitX][hitY]=2;
						screen=2;
						turn=99;
						canvas.repaint();
						try {
							Thread.sleep(1000);
		   				}
						catch(Exception ex) {
						}
						screen=1;
						canvas.repaint();
						pollGame=1;
						starter(2);
						break;
					// Hit: turn stays 1, so the player shoots again.
					case 1: /* hit */
						opMap[hitX][hitY]=1;
						screen=2;
						turn=1;
						canvas.repaint();
						break;
					case 2: /* player won */
						opMap[hitX][hitY]=1;
						noBack=false;
						showStatus("","Zvitezil jsi !");
						try {
							Thread.sleep(2500);
		   				}
						catch(Exception ex) {
						}
						screen=2;
						turn=99;
						canvas.repaint();
						dis.setCurrent(canvas);
						break;
					// Sunk: the free orthogonal neighbours of the hit cell become water, and each
					// loop walks known hit cells (1) in one direction, marking both side cells and
					// the free cell past the end. Hit (4,5) with hits at (5,5),(6,5) marks
					// (3,5),(4,4),(4,6),(5,4),(5,6),(6,4),(6,6),(7,5). The diagonal corners at the
					// ship's ends are not marked.
					case 3: /* ship sunk, mark the water around it */
						if (hitX>0 && opMap[hitX-1][hitY]==0) {
							opMap[hitX-1][hitY]=2;
						}
						if (hitX<9 && opMap[hitX+1][hitY]==0) {
							opMap[hitX+1][hitY]=2;
						}
						if (hitY>0 && opMap[hitX][hitY-1]==0) {
							opMap[hitX][hitY-1]=2;
						}
						if (hitY<9 && opMap[hitX][hitY+1]==0) {
							opMap[hitX][hitY+1]=2;
						}
						for (int i=1; hitX+i<10 && opMap[hitX+i][hitY]==1; i++) {
							if (hitY>0) {
								opMap[hitX+i][hitY-1]=2;
							}
							if (hitY<9) {
								opMap[hitX+i][hitY+1]=2;
							}
							if (hitX+i+1<10 && opMap[hitX+i+1][hitY]==0) {
								opMap[hitX+i+1][hitY]=2;
							}
						}
						for (int i=1; hitX-i>-1 && opMap[hitX-i][hitY]==1; i++) {
							if (hitY>0) {
								opMap[hitX-i][hitY-1]=2;
							}
							if (hitY<9) {
								opMap[hitX-i][hitY+1]=2;
							}
							if (hitX-i>0 && opMap[hitX-i-1][hitY]==0) {
								opMap[hitX-i-1][hitY]=2;
							}
						}
						for (int i=1; hitY+i<10 && opMap[hitX][hitY+i]==1; i++) {
							if (hitX>0) {
								opMap[hitX-1][hitY+i]=2;
							}
							if (hitX<9) {
								opMap[hitX+1][hitY+i]=2;
							}
							if (hitY+i+1<10 && opMap[hitX][hitY+i+1]==0) {
								opMap[hitX][hitY+i+1]=2;
							}
						}
						for (int i=1; hitY-i>-1 && opMap[hitX][hitY-i]==1; i++) {
							if (hitX>0) {
								opMap[hitX-1][hitY-i]=2;
							}
							if (hitX<9) {
								opMap[hitX+1][hitY-i]=2;
							}
							if (hitY-i>0 && opMap[hitX][hitY-i-1]==0) {
								opMap[hitX][hitY-i-1]=2;
							}
						}
						// The hit cell is set last; the loops start at offset 1, so its value does
						// not affect them.
						opMap[hitX][hitY]=1;
						screen=2;
						turn=1;
						canvas.repaint();
						break;
				}
				break;

			// The reply is not checked; with a failed request response keeps its previous value.
			case 11: /* decline player */
				try{
			 		response= ServerLink.request(serverUrl+"canclusr.php","pid="+
						playerIds[receivedList.getSelectedIndex()]+"&gid="+gameId);
				}
		        catch (Exception ex) {
				}
				// After declining, the owner goes back to polling for challengers.
				waiting=1;
				starter(6);
				break;
		}

 	}

   	/* starting a thread - general routyne */
    public void starter(int task) {
		// Reassigning watingThread ends loops in cases 6 and 7 of the old worker at their next
		// check; it does not interrupt the old thread.
		action=task;
		watingThread=null;
		System.gc();
		watingThread= new Thread(this);
		watingThread.start();

    }


	/**
	 * Shows an alert for the given code and picks the screen that follows it; codes with no case
	 * (such as 3) do nothing.
	 */
	public void showError(int errcase) {

		switch (errcase) {
			case 1: /* unsucessful login */
			alert.setString("Neplatny login");
			// Login failures rebuild the login form so the player can fix the data, then Save
			// returns to the menu.
			if (loginForm!=null) loginForm.deleteAll(); /* the text fields may belong to one form only */
			loginForm=null;
			System.gc(); /*garbage collection */
			loginForm=new Form("Login"); /* create new login form */
			loginForm.append(nameField);
			loginForm.append(pswField);
			loginForm.addCommand(saveButton);
			loginForm.setCommandListener(this);
            dis.setCurrent(alert,loginForm);
			break;

			case 2:
			alert.setString("Hru se nepovedlo vytvorit");
	        dis.setCurrent(alert,gameCanvas);
			break;

			case 4: /*player disappeared */
			alert.setString("Hrac uz neceka na spojeni.");
			// Brings the player back to the challenger list after the alert.
			receivedList.setCommandListener(this);
	        dis.setCurrent(alert,receivedList);
			break;

			case 5: /*game disappeared */
			alert.setString("Hra uz neexistuje.");
	        // With no next screen given, the display returns to the screen that was current before
	        // the alert.
	        dis.setCurrent(alert);
			break;

			case 6: /*login data missing */
			alert.setString("Neni vyplneno login a heslo.");
			if (loginForm!=null) loginForm.deleteAll(); /* the text fields may belong to one form only */
			loginForm=null;
			System.gc(); /*garbage collection */
			loginForm=new Form("Login"); /* create new login form */
			loginForm.append(nameField);
			loginForm.append(pswField);
			loginForm.addCommand(saveButton);
			loginForm.setCommandListener(this);
            dis.setCurrent(alert,loginForm);
			break;


		}

	}

	/**
	 * Replaces the status form on every call. The back command is added only for the two
	 * connecting states, which lets the player leave a pending connection.
	 */
	public void showStatus(String state, String message)
	{
		/*init show status message */
		statusItem=null;
		statusForm=null;
		System.gc(); /*garbage collection */

		statusItem=new StringItem("\n","");
		statusForm=new Form("");
		statusForm.append(statusItem);
		statusItem.setLabel(state);
		statusItem.setText(message);
		if (state.equals("Login :") || state.equals("Pripojeni :")) {
		statusForm.addCommand(backButton);
		statusForm.setCommandListener(this);
		}
		dis.setCurrent(statusForm);

	}

	public void acceptLogin(String message) {

		// Rebuilt from the current own map on each login, so ships are encoded as they stand at
		// that moment.
		boardCode="";
	    modeList=null;
       	System.gc(); /*garbage collection */

		/*map field coding */
            for (int i = 0; i < 10 ; ++i) {
		        	for (int ii = 0; ii < 10 ; ++ii) {
	                	if (map[i][ii]==1) {
							boardCode+="x"+i+","+ii+"x";
				        	}
		        	}
			}

		// Challengers create a game (action 3); acceptors list open games (action 4). Any other
		// gameType starts nothing.
		switch (gameType) {
			case 1: /* create a game and wait for players */
				action=3;
				watingThread=null;
				System.gc();
				watingThread=new Thread(this);
				watingThread.start();
				break;
			case 2: /* list games waiting for a player */
				action=4;
				watingThread=null;
				System.gc();
				watingThread=new Thread(this);
				watingThread.start();
				break;

		}

	}

	/**
	 * Builds the list of open games from a reply of the form id,name,id,name, with a trailing
	 * comma. For "12,aa,15,bb,", gameIds gets 12 and 15 and the entries are aa and bb; an empty
	 * reply gives an empty list.
	 */
	public void showPlayers(String message) {
        int begin=0;
        int stop=0;
		int count=0;

		playersList=null;
		System.gc();
		playersList=new List("Vyzvy od :",List.IMPLICIT);
		playersList.addCommand(backButton);
		playersList.addCommand(refreshButton);
		playersList.addCommand(takeButton);
		playersList.addCommand(menuButton);

		/* message: id,name,id,name, ... */
		while (stop+1 < message.length()) {
			stop=message.indexOf(',',begin);
			// Grows before the write, so count never indexes past the array.
			if (count==gameIds.length) {
				gameIds=grow(gameIds);
			}
			gameIds[count]=Integer.parseInt(message.substring(begin,stop));
			count+=1;
			begin=stop+1;
			stop=message.indexOf(',',begin);
			playersList.append(message.substring(begin,stop),null);
			begin=stop+1;
		}

		playersList.setCommandListener(this);
        dis.setCurrent(playersList);
	}

	/**
	 * Parses like showPlayers() but skips the first character of the reply; " 7,cc," yields
	 * playerId 7 and the entry cc, and a lone space means no challengers.
	 */
	public void showReceived(String message) {
        int begin=1;
        int stop=0;
		int count=0;

		receivedList=null;
		System.gc();
		receivedList=new List("Prijate vyzvy",List.IMPLICIT);
		receivedList.addCommand(backButton);
		receivedList.addCommand(takeButton);
		receivedList.addCommand(declineButton);
		receivedList.addCommand(menuButton);

		if (!message.equals(" ")) {
		while (stop+1 < message.length()) {
			stop=message.indexOf(',',begin);
			if (count==playerIds.length) {
				playerIds=grow(playerIds);
			}
			playerIds[count]=Integer.parseInt(message.substring(begin,stop));
			count+=1;
			begin=stop+1;
			stop=message.indexOf(',',begin);
			receivedList.append(message.substring(begin,stop),null);
			begin=stop+1;
		}
		}


		receivedList.setCommandListener(this);
        dis.setCurrent(receivedList);

	}

	/**
	 * Starts the battle for both sides. It drops menu and list references, sets noBack, and gives
	 * the first move by gameType: the joiner (2) shoots first and sends its map, the owner (1)
	 * waits and polls.
	 */
	public void accPlayer() {

		/*after Taking player : start the battle */
		/*initialize data, for gc*/
    	ico_new=null;
		ico_acc=null;
		ico_end=null;
		ico_info=null;
		ico_help=null;
		ico_back=null;
		noBack=true;
		startGame=1;
		waiting=0;
		canvas=null;
		gameCanvas=null;
		receivedList=null;
		playersList=null;
		menuList=null;
		// deleteAll frees the shared text fields so a later login form can take them again.
		if (loginForm!=null) loginForm.deleteAll(); /* the text fields may belong to one form only */
		loginForm=null;
		watingThread=null;
		statusForm=null;
		statusItem=null;
		System.gc(); /*garbage collection */
		if (gameType==2) {
			turn=1;
			screen=2;
			action=9;
			watingThread=null;
			System.gc();
			watingThread=new Thread(this);
			watingThread.start();
		} else {
			turn=99;
		}

		// The battle canvas must exist before the polling thread starts, because case 2 of run()
		// repaints it.
		canvas = new BoardCanvas(this);
       	dis.setCurrent(canvas);
		if (gameType==1) {
			pollGame=1;
			action=2;
			watingThread=null;
			System.gc();
			watingThread=new Thread(this); /*new thread for waiting */
			watingThread.start();
		}

	}

	/* is the field inside the 10x10 map? */
	private boolean onMap(int x, int y) {
		// Used to skip enemy shots whose coordinates fall outside the 10x10 arrays.
		return x>=0 && x<10 && y>=0 && y<10;
	}

	/* doubles the capacity of an id array */
	private int[] grow(int[] ids) {
		// Doubles and adds one, for example 200 to 401; the +1 also lets an empty array grow.
		// Existing ids keep their positions.
		int[] grown=new int[ids.length*2+1];
		System.arraycopy(ids,0,grown,0,ids.length);
		return grown;
	}

	/* shoot at the cursor position */
	public void fire() {
		// Runs action 10 on a new worker; callers are expected to fire only while turn is 1.
		watingThread=null;
		System.gc();
		hitX=cursorX;
		hitY=cursorY;
		action=10;
		watingThread=new Thread(this);
		watingThread.start();
	}

}
