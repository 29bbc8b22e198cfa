/*
 * Runs a two-player tic-tac-toe game in an AWT window, either on one machine or between two
 * machines over a TCP socket on port 4442. The board is a nine-char array holding 'x', 'o' or '?'
 * for empty. It is handed to an NTTTCanvas added to the frame, and each mark goes through sendPos,
 * whether it comes from a local mouse click or from a digit read from the peer. sendPos fills the
 * square, sends local moves, and checks for a win or a draw. Menu actions drive the connection:
 * Receive opens a listener and starts a thread running server, Connect opens a client socket and
 * starts a thread running client, and disconnect closes the streams and, while receiving, listens
 * again with a new thread. The wire protocol is single ASCII digits, where '0' to '8' name a
 * square and '9' asks for a new game.
 */
package net.zenlavo.nettictactoe;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class JavaNetTicTacToe extends Frame implements java.awt.event.ActionListener, java.awt.event.MouseListener, java.awt.event.ItemListener, Runnable {
    /**
     * Filled once by loadImages; ico becomes the frame icon and ico32 is drawn in the About
     * dialog.
     */
    private static java.awt.Image ico,ico32;
    private static java.awt.Image imgX,imgO;

    /**
     * Screen size is read once when the class loads and is used only to centre the dialogs.
     */
    private static int sizeX=java.awt.Toolkit.getDefaultToolkit().getScreenSize().width;
    private static int sizeY=java.awt.Toolkit.getDefaultToolkit().getScreenSize().height;
    
    /**
     * Top-left corners of the nine 44-pixel squares in canvas coordinates, in row-major order: 0
     * to 2 is the top row and 6 to 8 the bottom. The same index is used for zet and for the digit
     * sent over the socket.
     */
    private static Point pos[]= new Point[9];

    /*
     * Game Data and display
     */

    private String status="Disconnected";
    /**
     * Initial status-line text passed to the canvas; later text is set directly through
     * ntttc.setPlay.
     */
    private String play="Local play enabled";
    /**
     * True when the next mark placed is 'x'; sendPos flips it on every square filled, and a new
     * connection resets it to true. initGame leaves it alone, so a new game continues the
     * alternation from where the last one stopped.
     */
    private boolean kruis=true;
    /**
     * Board squares: '?' is empty, 'x' or 'o' is taken; initGame refills it in place, so the array
     * handed to the canvas stays the same one.
     */
    private char zet[]=new char[9];
    private NTTTCanvas ntttc=new NTTTCanvas();

    /*
     * Framework and menu
     */

    private boolean gameend=false;
    /**
     * Maps each menu label to its menu item so setMenuEnabled can toggle items by label; the
     * "Receive" entry holds a CheckboxMenuItem.
     */
    private java.util.Hashtable htm=new java.util.Hashtable();

    /*
     * Network variables
     */

    boolean connected=false;
    /**
     * True while the Receive checkbox is on; run reads it to choose server or client, and
     * disconnect reads it to decide whether to listen again.
     */
    private boolean receiveEnabled=false;

    /**
     * Listening socket on port 4442, or null when not listening; server closes it after the first
     * accept, so only one peer is served per listener.
     */
    java.net.ServerSocket servSoc=null;
    private java.net.Socket cliSoc=null;
    /**
     * Network thread running this object's run method; clearing this field drops only the
     * reference and does not stop the thread.
     */
    private Thread run=null;
    private java.io.InputStream is=null;
    private java.io.PrintWriter os=null;
    /**
     * True when this side placed the last networked move and must wait; mousePressed ignores
     * clicks while connected and this is true. The listening side starts with true, so the
     * connecting side moves first.
     */
    private boolean laatstgezet=false;

    /**
     * Last address typed, shown again as the default text the next time the connect dialog opens.
     */
    private String hoststring="";
    /**
     * Whether this side plays 'x'; it is used only to word the win and lose messages.
     */
    private boolean iamx=true;
   
    static {
        // Runs at class load so pos is filled before any constructor hands it to the canvas.
        initPoints();
    }
    
    /**
     * Trace: i=0..2 gives (30,12), (79,12), (128,12); after i=2, x restarts at 32 and y becomes
     * 59, giving (32,59), (81,59), (130,59); after i=5 the bottom row is (32,106), (81,106),
     * (130,106). Columns are 49 apart and rows 47 apart.
     */
    private static void initPoints(){
        int x=30,y=12;
        for (int i=0; i<9; i++) {
            pos[i]=new Point(x,y);
            x+=49;
            if (i==2) {
                x=32;
                y+=47;
            }
            if (i==5) {
                x=32;
                y+=47;
            }
        }
    }

    /**
     * Resources are looked up relative to this class's package under images/. Any exception is
     * ignored, so a failure leaves the remaining images unset.
     */
    private void loadImages() {
        try {
            java.net.URL url;

            url = getClass().getResource("images/nttticon.gif");
            ico=java.awt.Toolkit.getDefaultToolkit().getImage(url);

            url = getClass().getResource("images/nttticon32.gif");
            ico32=java.awt.Toolkit.getDefaultToolkit().getImage(url);

            url = getClass().getResource("images/x.gif");
            imgX=java.awt.Toolkit.getDefaultToolkit().getImage(url);
            url = getClass().getResource("images/o.gif");
            imgO=java.awt.Toolkit.getDefaultToolkit().getImage(url);
        }
        catch (Exception e) {
        }
    }

    /**
     * Order matters: loadImages must run before setIconImage and setImages, and initGame must fill
     * zet before it is handed to the canvas.
     */
    JavaNetTicTacToe() {
        super("JavaNetTicTacToe");

        // Closing the main window ends the whole program through endProgram, which also closes any
        // open sockets.
        this.addWindowListener(new WindowAdapter(){
             public void windowClosing(WindowEvent e) {
                 e.getWindow().hide();
                 e.getWindow().dispose();
                 endProgram();
             }  
        });

        loadImages();

        this.setFont(new Font("Arial", Font.PLAIN, 12));
        this.setResizable(false);
        this.setIconImage(ico);
        this.setBackground(java.awt.Color.lightGray);

        initMenu();

        initGame();
        repaint();

        ntttc.setParent(this);
        ntttc.setZet(zet);
        ntttc.setImages(imgX,imgO);
        ntttc.setPos(pos);
        ntttc.setStatus(status);
        ntttc.setPlay(play);
        ntttc.setSize(204,216);
        this.add(ntttc);
    }

    /**
     * Clears every square to '?'. With receiveEnabled false (connecting side or local play) iamx
     * is true, so that side is X; with it true (listening side) the player is O.
     */
    private void initGame() {
        for (int i=0; i<9; i++)
            zet[i]='?';
        iamx=!receiveEnabled;
    }

    /**
     * Sets grid position, span and weights only; callers set fill and anchor afterwards. One
     * constraints object can be reused for every component because GridBagLayout.setConstraints
     * stores a copy.
     */
    private void buildGBC(GridBagConstraints gbc,int x, int y, int width,int height, int weightx, int weighty) {
        gbc.gridx=x;
        gbc.gridy=y;
        gbc.gridwidth=width;
        gbc.gridheight=height;
        gbc.weightx=weightx;
        gbc.weighty=weighty;
    }

    /**
     * Tests all eight lines: three rows, three columns and two diagonals, grouped by their lowest
     * index. Example: 'o' at 2, 4 and 6 matches the 2-4-6 diagonal and returns true.
     */
    private boolean checkWin(char wie) {
        if (zet[0]==wie && zet[1]==wie &&zet[2]==wie)
            return true;
        if (zet[0]==wie && zet[3]==wie &&zet[6]==wie)
            return true;
        if (zet[0]==wie && zet[4]==wie &&zet[8]==wie)
            return true;

        if (zet[1]==wie && zet[4]==wie &&zet[7]==wie)
            return true;

        if (zet[2]==wie && zet[4]==wie &&zet[6]==wie)
            return true;
        if (zet[2]==wie && zet[5]==wie &&zet[8]==wie)
            return true;

        if (zet[3]==wie && zet[4]==wie &&zet[5]==wie)
            return true;

        if (zet[6]==wie && zet[7]==wie &&zet[8]==wie)
            return true;

        return false;
    }
    /**
     * Modal dialog; show blocks the calling thread until OK or the close box hides and disposes
     * it.
     */
    private void alertNoConnection() {
        Dialog dlg = new Dialog(this, "Error", true);
        dlg.setFont(new Font("Arial", Font.PLAIN, 11));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        dlg.setLayout( gbl );
        dlg.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                e.getWindow().hide();
                e.getWindow().dispose();
            }
        });
        dlg.setSize(182,112);
        // Centres the dialog on screen; on a 1024-pixel-wide screen x is (1024-182)/2 = 421.
        dlg.setLocation((sizeX-182)/2,(sizeY-144)/2);

        buildGBC(gbc,0,0,1,1,0,0);
        gbc.fill=GridBagConstraints.NONE;
        gbc.anchor=GridBagConstraints.WEST;
        Label lbl1=new Label("Could not connect to address.");
        gbl.setConstraints(lbl1,gbc);
        dlg.add(lbl1);

        buildGBC(gbc,0,1,1,1,0,0);
        gbc.fill=GridBagConstraints.NONE;
        gbc.anchor=GridBagConstraints.WEST;
        Label lbl2=new Label("Address failure or not receiving.");
        gbl.setConstraints(lbl2,gbc);
        dlg.add(lbl2);


        buildGBC(gbc,0,2,1,1,0,0);
        gbc.fill=GridBagConstraints.NONE;
        gbc.anchor=GridBagConstraints.CENTER;
        Button ok=new Button("    Ok    ");
        gbl.setConstraints(ok,gbc);
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((Dialog)((Button)e.getSource()).getParent()).hide();
                ((Dialog)((Button)e.getSource()).getParent()).dispose();
            }
        });
        dlg.add(ok);

        dlg.show();
    }


    /**
     * Modal dialog that asks for a host name or IP, pre-filled with hoststring, and hands it to
     * tryConnect.
     */
    private void connectDialog() {
        Dialog dlg = new Dialog(this, "JavaNetTicTacToe Connect to:", true);
        dlg.setFont(new Font("Arial", Font.PLAIN, 11));
        java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        dlg.setLayout( gbl );
        dlg.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                // Closing this dialog also drops any live connection and stops any listener, not
                // just the dialog.
                if (connected){
                    disconnect();
                }
                if (servSoc!=null){
                    try {
                        servSoc.close();
                        servSoc=null;
                    } catch (Exception f){
                    }
                }
                e.getWindow().hide();
                e.getWindow().dispose();
            }
        });
        dlg.setSize(400,118);
        dlg.setLocation((sizeX-400)/2,(sizeY-150)/2);
        buildGBC(gbc,0,0,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl1=new Label("Connect to address:");
        gbl.setConstraints(lbl1,gbc);
        dlg.add(lbl1);

        buildGBC(gbc,1,0,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        TextField input=new TextField(hoststring,30);
        gbl.setConstraints(input,gbc);
        dlg.add(input);

        buildGBC(gbc,0,1,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.CENTER;
        Button ok=new Button("  Connect  ");
        gbl.setConstraints(ok,gbc);
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Component 1 is the TextField because components were added in the order label,
                // field, Connect, Cancel. tryConnect runs on the event thread, so the dialog stays
                // open until the connect attempt finishes.
                tryConnect(((TextField)((Dialog)((Button)e.getSource()).getParent()).getComponent(1)).getText());
                ((Dialog)((Button)e.getSource()).getParent()).hide();
                ((Dialog)((Button)e.getSource()).getParent()).dispose();
            }
        });
        dlg.add(ok);

        buildGBC(gbc,1,1,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.CENTER;
        Button cancel=new Button("  Cancel  ");
        gbl.setConstraints(cancel,gbc);
        cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((Dialog)((Button)e.getSource()).getParent()).hide();
                ((Dialog)((Button)e.getSource()).getParent()).dispose();
            }
        });
        dlg.add(cancel);

        dlg.show();
    }
    /**
     * getLocalHost runs first; if it throws, the exception is ignored and no dialog is shown.
     */
    private void addressInfo() {
        java.net.InetAddress adr;
        Dialog dlg = new Dialog(this, "Network address info", true);

        try {
            adr=java.net.InetAddress.getLocalHost();

            dlg.setFont(new Font("Arial", Font.PLAIN, 11));
            java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            dlg.setLayout( gbl );
            dlg.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    e.getWindow().hide();
                    e.getWindow().dispose();
                }
            });
            dlg.setSize(220,114);
            dlg.setLocation((sizeX-220)/2,(sizeY-114)/2);
            buildGBC(gbc,0,0,1,1,0,0);
            gbc.fill=java.awt.GridBagConstraints.NONE;
            gbc.anchor=java.awt.GridBagConstraints.WEST;
            Label lbl1=new Label("Your address is: "+adr.getHostName());
            gbl.setConstraints(lbl1,gbc);
            dlg.add(lbl1);

            buildGBC(gbc,0,1,1,1,0,0);
            gbc.fill=java.awt.GridBagConstraints.NONE;
            gbc.anchor=java.awt.GridBagConstraints.WEST;
            Label lbl2=new Label("Your IP number is: "+adr.getHostAddress());
            gbl.setConstraints(lbl2,gbc);
            dlg.add(lbl2);

            buildGBC(gbc,0,2,1,1,0,0);
            gbc.fill=java.awt.GridBagConstraints.NONE;
            gbc.anchor=java.awt.GridBagConstraints.CENTER;
            Button ok=new Button("     Ok     ");
            gbl.setConstraints(ok,gbc);
            ok.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((Dialog)((Button)e.getSource()).getParent()).hide();
                    ((Dialog)((Button)e.getSource()).getParent()).dispose();
                }
            });
            dlg.add(ok);

            dlg.show();
            dlg.repaint();
        }
        catch (Exception exc){
        }
    }

    /**
     * Layout: the 32-pixel icon canvas and a spacer label each span rows 0 to 3 in columns 0 and
     * 1, the four text lines sit in column 2, and the OK button spans all three columns in row 4.
     */
    private void about() {
        Dialog dlg = new Dialog(this, "About JavaNetTicTacToe", true);
        dlg.setFont(new Font("Arial", Font.PLAIN, 11));
        java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        dlg.setLayout( gbl );
        dlg.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                e.getWindow().hide();
                e.getWindow().dispose();
            }
        });
        dlg.setSize(222,148);
        dlg.setLocation((sizeX-222)/2,(sizeY-180)/2);
        buildGBC(gbc,0,0,1,4,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.NORTH;
        java.awt.Canvas can=new java.awt.Canvas() {
            public void paint (Graphics g) {
                g.drawImage(ico32,0,0,this);
            }
        };
        can.setBounds(0,0,32,32);
        gbl.setConstraints(can,gbc);
        dlg.add(can);

        buildGBC(gbc,1,0,1,4,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl0=new Label(" ");
        gbl.setConstraints(lbl0,gbc);
        dlg.add(lbl0);

        buildGBC(gbc,2,0,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl1=new Label("JavaNetTicTacToe v1.0");
        gbl.setConstraints(lbl1,gbc);
        dlg.add(lbl1);

        buildGBC(gbc,2,1,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl2=new Label("By: Sample Author");
        gbl.setConstraints(lbl2,gbc);
        dlg.add(lbl2);

        buildGBC(gbc,2,2,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl3=new Label("Email: author@mail.example");
        gbl.setConstraints(lbl3,gbc);
        dlg.add(lbl3);

        buildGBC(gbc,2,3,1,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.WEST;
        Label lbl4=new Label("Copyright \u00a9 2003");
        gbl.setConstraints(lbl4,gbc);
        dlg.add(lbl4);

        buildGBC(gbc,0,4,3,1,0,0);
        gbc.fill=java.awt.GridBagConstraints.NONE;
        gbc.anchor=java.awt.GridBagConstraints.CENTER;
        Button ok=new Button("     Ok     ");
        gbl.setConstraints(ok,gbc);
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((Dialog)((Button)e.getSource()).getParent()).hide();
                ((Dialog)((Button)e.getSource()).getParent()).dispose();
            }
        });
        dlg.add(ok);

        dlg.show();
    }

    /**
     * The label serves as the action command and as the htm key, so actionPerformed and
     * setMenuEnabled both match items by their visible text.
     */
    private MenuItem MItem(String s, boolean enable) {
        MenuItem mi = new MenuItem(s);
        mi.setEnabled(enable);
        mi.setActionCommand(s);
        mi.addActionListener(this);
        htm.put(s,mi);
        return mi;
    }

    /**
     * New Game starts disabled until a game ends, and Disconnect until a connection exists.
     */
    private void initMenu() {
        MenuBar mb = new MenuBar();
        mb.setFont(new Font("Arial", Font.PLAIN, 11));
        Menu m = new Menu("File"), m2=new Menu("Network");

        m.add(MItem("New Game", false));
        m.add(MItem("About", true));
        m.addSeparator();
        m.add(MItem("Exit", true));
        mb.add(m);

        m2.add(MItem("Address Info", true));
        m2.addSeparator();
        m2.add(MItem("Disconnect", false));
        m2.add(MItem("Connect", true));
        m2.addSeparator();
        // Receive is a checkbox, so its changes arrive through itemStateChanged rather than
        // actionPerformed.
        CheckboxMenuItem cbmi = new CheckboxMenuItem("Receive");
        cbmi.setEnabled(true);
        cbmi.setActionCommand("Receive");
        cbmi.addItemListener(this);
        htm.put("Receive",cbmi);
        m2.add(cbmi);
        mb.add(m2);

        this.setMenuBar(mb);
    }

    /**
     * s must be a key stored by MItem or initMenu; casting to MenuItem also covers the
     * CheckboxMenuItem subclass.
     */
    private void setMenuEnabled(String s,boolean enabled) {
        ((MenuItem)htm.get(s)).setEnabled(enabled);
    }

    public void paint(Graphics g) {
        NTTTCanvas ntttc=new NTTTCanvas();
        ntttc.setParent(this);
        ntttc.setZet(zet);
        ntttc.setImages(imgX,imgO);
        ntttc.setPos(pos);
        ntttc.setStatus(status);
        ntttc.setPlay(play);
        ntttc.setSize(204,216);
    }

    /**
     * When connected, sendPos(9) sends '9' only while gameend is still true, which is why gameend
     * is cleared last. Trace: A picks New Game and sends '9'. B reads it, runs this method with
     * its own gameend still true, and sends '9' back. A reads that with gameend already false, so
     * nothing more is sent.
     */
    private void startNewGame() {
        initGame();
        if (!connected)
            ntttc.setPlay("Local play");
        else
            sendPos(9);
        ntttc.repaint();
        setMenuEnabled("New Game",false);
        gameend=false;
    }

    /**
     * The role is chosen once, from receiveEnabled as it stands when the thread starts.
     */
    public void run() {
        if (receiveEnabled)
            server();
        else
            client();
    }

    /**
     * Connecting side: it moves first because laatstgezet starts false. Each byte read is turned
     * into a digit by subtracting '0'. Example: byte 52 ('4') gives 4, which places the peer's
     * mark on square 4. A value of 9 starts a new game, and other bytes are ignored. End of stream
     * (-1) calls disconnect, which nulls cliSoc and ends the inner loop.
     */
    private void client() {

        try {
            while (true) {
                is=cliSoc.getInputStream();
                os=new java.io.PrintWriter(new java.io.BufferedOutputStream(cliSoc.getOutputStream()));
                kruis=true;
                connected=true;
                laatstgezet=false;
                initGame();
                ntttc.setStatus("Connected");
                ntttc.setPlay("Your move");
                ntttc.repaint();
                while (cliSoc!=null) {
                    int i=is.read();
                    if (i == -1){
                        disconnect();
                    }
                    else if (i-'0' >= 0 && i-'0' < 9)  {
                        // laatstgezet is true when a peer move arrives, so sendPos records the
                        // mark without writing it back and switches to "Your move".
                        sendPos(i-'0');
                        Thread.sleep(50);
                    }
                    else if (i-'0' == 9) {
                        startNewGame();
                    }
                }
            }
            
        }
        catch (Exception e) {
            disconnect();
        }
        
    }

    /**
     * Listening side: accept blocks until a peer connects. If doReceive closes the listener while
     * it waits, accept throws and the catch block calls disconnect.
     */
    private void server() {
        try {
            while (true) {
                // A null listener ends this thread: doReceive cleared it.
                if (servSoc==null) {
                    Thread.sleep(50);
                    break;
                }
                cliSoc=servSoc.accept();
                // Closing the listener right after accept makes further connection attempts fail
                // while this game runs.
                servSoc.close();
                servSoc=null;
                setMenuEnabled("Disconnect",true);
                setMenuEnabled("Receive",false);
                is=cliSoc.getInputStream();
                os=new java.io.PrintWriter(new java.io.BufferedOutputStream(cliSoc.getOutputStream()));
                kruis=true;
                connected=true;
                // The listening side waits for the connecting side's first move.
                laatstgezet=true;
                initGame();
                ntttc.setStatus("Connected");
                ntttc.setPlay("Wait for opponents move");
                ntttc.repaint();
                while (cliSoc!=null) {
                    int i=is.read();
                    if (i == -1)
                        disconnect();
                    else if (i-'0' >= 0 && i-'0' < 9) {
                        sendPos(i-'0');
                        Thread.sleep(50);
                    }
                    else if (i-'0' == 9) {
                        startNewGame();
                    }
                }
                // disconnect has started a new listener and thread for the next peer.
                break;
            }
        }
        catch (Exception  e) {
            disconnect();
        }
    }

    /**
     * Closes the streams and socket, clears the game flags, and resets the menu and canvas text.
     * Both the event thread and the network threads call it. If Receive is on, it opens a new
     * listener on 4442 and starts a new thread running server. Any exception, such as the port
     * being taken, is ignored and skips the remaining steps.
     */
    final void disconnect() {  //allways in try catch
        try {
            if (is!=null) {
                is.close();
                is=null;
            }
            if (os!=null) {
                os.close();
                os=null;
            }
            if (cliSoc!=null) {
                cliSoc.close();
                cliSoc=null;
            }

            // Only the field is cleared; the running thread is not interrupted.
            if (!receiveEnabled)
                if (run!=null) {
                    run=null;                  
                }

            initGame();
            laatstgezet=false;
            gameend=false;
            connected=false;
            setMenuEnabled("Disconnect",false);
            if (receiveEnabled) {
                setMenuEnabled("Receive",true);

                if (run!=null)
                    run=null;

                // The listener must exist before the new thread starts, because server ends at
                // once if servSoc is null.
                servSoc=new java.net.ServerSocket(4442);
                run=new Thread(this);
                run.start();
            }
            else  {
                setMenuEnabled("Connect",true);
                setMenuEnabled("Receive",true);
            }
            setMenuEnabled("New Game",false);
            ntttc.setStatus("Disconnected");
            ntttc.setPlay("Local play enabled");
            ntttc.repaint();
        }
        catch (Exception e){
        }
    }

    /**
     * Toggles listening from the receiveEnabled flag rather than from the checkbox state. Turning
     * it on opens the listener before starting the thread; turning it off closes the listener,
     * which makes a pending accept throw.
     */
    private void doReceive() {
        if (!receiveEnabled) {
            receiveEnabled=true;
            setMenuEnabled("Connect",false);

            try {
                servSoc=new java.net.ServerSocket(4442);
                run=new Thread(this);
                run.start();
            }
            catch (Exception e) {
                // Port 4442 is taken: Receive goes back off and Connect back on.
                receiveEnabled=false;
                setMenuEnabled("Connect",true);
                ((CheckboxMenuItem)htm.get("Receive")).setState(false);
            }
        }
        else {
            // The flag must be cleared before disconnect runs, so disconnect takes the
            // not-receiving branch and does not open a new listener.
            receiveEnabled=false;
            setMenuEnabled("Connect",true);
            try {
                if (run!=null)
                    run=null;

                servSoc.close();
                servSoc=null;

                disconnect();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * The socket is opened on the event thread, so the window waits until the connection succeeds
     * or fails. Menu items are switched off first and restored only on failure. On success, the
     * new thread runs client because receiveEnabled is false.
     */
    private void tryConnect(String address) {
        hoststring=address;
        receiveEnabled=false;
        setMenuEnabled("Disconnect",true);
        setMenuEnabled("Connect",false);
        setMenuEnabled("Receive",false);

        try {
            cliSoc=new java.net.Socket(address,4442);
            run=new Thread(this);
            run.start();
        }
        catch (Exception e) {
            alertNoConnection();
            receiveEnabled=false;
            setMenuEnabled("Disconnect",false);
            setMenuEnabled("Connect",true);
            setMenuEnabled("Receive",true);
            run=null;
        }
    }

    /**
     * Only the Receive item registers this listener; it fires on both check and uncheck, and
     * doReceive toggles on each call.
     */
    public void itemStateChanged(java.awt.event.ItemEvent e) {
        MenuItem mi=(MenuItem)e.getSource();

        if (mi.getLabel().equals("Receive")) {
            doReceive();
            return;
        }
    }

    /**
     * Drops the connection, closes any listener, then exits the JVM; it is reached from both the
     * window close box and the Exit menu item.
     */
    final void endProgram () {
        if (connected) {
            disconnect();
        }
        if (servSoc!=null){
            try {
                servSoc.close();
                servSoc=null;
            } catch (Exception e){
            }
        }
        System.exit(0);
    }

    /**
     * Commands are the menu labels set by MItem, so renaming a menu label also changes which
     * branch it reaches here.
     */
    public void actionPerformed(ActionEvent e) {
        String act=e.getActionCommand();
        if (act.equals("New Game")) {
            startNewGame();
        }
        else if (act.equals("Exit")) {
            this.hide();
            this.dispose();
            endProgram();
        }
        else if (act.equals("About")) {
            about();
        }
        else if (act.equals("Address Info")) {
            addressInfo();
        }
        else if (act.equals("Disconnect")) {
            disconnect();
        }
        else if (act.equals("Connect")) {
            connectDialog();
        }
    }

    /**
     * A square takes the click only if it is empty and the point lies within [x, x+44] by [y,
     * y+44], bounds included. Example: a click at (100,70) falls in pos[4]=(81,59), since
     * 81≤100≤125 and 59≤70≤103. Clicks count when playing locally or when connected and it is this
     * side's turn. After a game ends, only a button 2 or 3 press with no other modifiers starts a
     * new game.
     */
    public void mousePressed(MouseEvent e) {
        if (!gameend) {
            if ((connected && !laatstgezet) || !connected) {
                for (int i=0; i<9; i++) {
                    if (zet[i]=='?') {
                        if (pos[i].getX() <= e.getX() && pos[i].getY() <= e.getY()) {
                            if ((pos[i].getX()+44) >= e.getX() && (pos[i].getY()+44) >= e.getY())
                                sendPos(i);
                        }
                    }
                }
            }
        }
        else {
            if (e.getModifiers() == java.awt.event.InputEvent.BUTTON3_MASK || e.getModifiers() == java.awt.event.InputEvent.BUTTON2_MASK)
                startNewGame();
        }
    }

    public void mouseReleased(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * For squares 0 to 8, the mark alternates x/o through kruis. When connected, a move made while
     * laatstgezet is false is local: it is sent as one digit and flushed, and the turn passes. A
     * move made while laatstgezet is true is the peer's, so only the turn passes back. The square
     * is not checked for being empty here.
     */
    private void sendPos(int i) {
        if (i >= 0 && i < 9) {
            if (kruis) {
                kruis=false;
                zet[i]='x';
            }
            else {
                kruis=true;
                zet[i]='o';
            }
            if (connected && !laatstgezet) {
                // Writes the square as a single digit character, e.g. "4" for square 4; the reader
                // turns it back by subtracting '0'.
                os.write(String.valueOf(i));
                os.flush();
                ntttc.setPlay("Wait for opponents move");
                laatstgezet=true;
            }
            else if (connected && laatstgezet) {
                ntttc.setPlay("Your move");
                laatstgezet=false;
            }
        }
        else if (i == 9 && connected && gameend) {
            // laatstgezet keeps its value, so the side that waited at the end of the last game
            // still waits when the new one starts.
            if (laatstgezet) {
                ntttc.setPlay("Wait for opponents move");
                laatstgezet=true;
            }
            else {
                ntttc.setPlay("Your move");
                laatstgezet=false;
            }
            os.write('9');
            os.flush();
        }

        // Both marks are checked after every call, so a received move can end the game on this
        // side as well.
        if (checkWin('x')) {
            setMenuEnabled("New Game",true);
            if (connected)
                if (iamx)
                    ntttc.setPlay("You win!");
                else
                    ntttc.setPlay("You lose!");
            else
                ntttc.setPlay("X wins");
            gameend=true;
        }
        else if (checkWin('o')) {
            setMenuEnabled("New Game",true);
            if (connected)
                if (!iamx)
                    ntttc.setPlay("You win!");
                else
                    ntttc.setPlay("You lose!");
            else
                ntttc.setPlay("O wins");
            gameend=true;
        }
        else {
            // The scan stops at the first empty square; with no '?' left and no winner, the game
            // ends in a draw.
            boolean check=false;
            for (int j=0; j<9 && ! check; j++) {
                if (zet[j] == '?')
                    check=true;
            }
            if (!check) {
                ntttc.setPlay("No winner this time!");
                setMenuEnabled("New Game",true);
                gameend=true;
            }
        }
        ntttc.repaint();
    }

    /**
     * The frame is sized to 210 by 260 to fit the 204-by-216 canvas plus the menu bar and window
     * border.
     */
    public static void main(String args[]) {
        JavaNetTicTacToe jnttt= new JavaNetTicTacToe();
        jnttt.setSize(210,260);
        jnttt.show();
        jnttt.repaint();
    }
}
