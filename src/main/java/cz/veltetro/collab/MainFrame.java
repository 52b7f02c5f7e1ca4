/*
 * Swing client window for a chat server. It uses two sockets: a line-based command channel and a
 * separate channel for file transfers. setFileSocket must be called before setSocket, because
 * setSocket runs the handshake and opens the streams of both sockets. After that, a 100 ms timer
 * polls both input streams. checkConnection handles chat, user-list, whiteboard and shared-file
 * commands. checkFileConnection reads FILE headers and hands the body to a SendingThread, with the
 * downloading flag keeping the poller off the stream meanwhile. Uploads write a FILE header to
 * fileOutStream themselves, then let a SendingThread stream the content after it.
 */
package cz.veltetro.collab;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;

public class MainFrame extends javax.swing.JFrame {
    
    // constants
    public static final String COMMAND_MESSAGE="MESSAGE";
    /**
     * Command channel. Every line on it ends with "\n", and the streams built on it in
     * initialiseConnection stay null until setSocket is called.
     */
    protected Socket socket;
    /**
     * File channel. It carries "FILE" and "GETFILE" headers, each followed by raw bytes.
     */
    protected Socket fileSocket;
    /**
     * Sent to the server as MYNICK during the handshake and put in front of every chat message, so
     * setNick must run before setSocket for a chosen nick to take effect.
     */
    protected String nick="anonymous";
    protected PrintStream outStream;
    /**
     * Holds the file last picked in the send-file dialog. It is overwritten on every dialog, even
     * a cancelled one.
     */
    protected File cestaKSouboru;
    protected InputStream inStream;
    /**
     * Shared by both upload handlers. Each one prints the FILE header into its buffer and then
     * passes it, or a wrapper around it, to a SendingThread, so the body always follows its own
     * header.
     */
    protected PrintStream fileOutStream;
    protected InputStream fileInStream;
    
    /**
     * Holds nicks taken from "NEWNICK <nick>" rows. It is rebuilt from scratch on each GETUSERS
     * notice.
     */
    protected DefaultListModel userModel=new DefaultListModel();
    
    /**
     * Entries have the form "name(length)", for example "notes.txt(120)". The download and delete
     * handlers split an entry at its last "(" to get the name back.
     */
    protected DefaultListModel sharedFiles=new DefaultListModel();
    
    /**
     * Numbers screenshots within one run, starting again at 0 on each launch, so names go
     * screenshot-bob-0.png, screenshot-bob-1.png, and so on.
     */
    protected int scrshotNum=0;
    
    //stav downloadu
    public BufferedWriter logFile;
    /**
     * Public references to private widgets, assigned in the constructor so code holding this frame
     * can reach the buttons and the progress bar.
     */
    public JButton screenshotBtn;
    public JButton fileBtn;
    public JButton downloadBtn;
    public javax.swing.JProgressBar transferProgress;
    /**
     * Set to true when an incoming file starts. While it is true, checkFileConnection returns
     * without reading, so the body bytes are not mistaken for header lines. This class never sets
     * it back to false.
     */
    public boolean downloading=false;
    
    /**
     * Whitelist for upload file names. It has no double quote, so a name cannot break the quoted
     * name field of the FILE header, which is parsed between the first and last quote.
     */
    public static final String possibleChars="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_.(),:_-?=+1234567890#$%& ";
    
    /** Creates new form MainFrame */
    public MainFrame() {
        // Must run first: the fields assigned on the next lines are null until initComponents
        // creates the widgets.
        initComponents();
        screenshotBtn=sendScreenshotBtn;
        fileBtn=sendFileBtn;
        downloadBtn=jButton1;
        transferProgress=jProgressBar1;
        // Replaces the placeholder "Item 1".."Item 5" models set in initComponents with the live
        // models the protocol handlers fill.
        userList.setModel(userModel);
        this.sharedFilesList.setModel(sharedFiles);
        // A javax.swing.Timer fires on the event thread, so both checks can update widgets
        // directly. Until the sockets are set, both return at once because their input streams are
        // still null.
        new javax.swing.Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkConnection();
                checkFileConnection();
            }
        }).start();
    }

    
    /**
     * Builds the window. A button row sits at the top and the user list on the left. The centre is
     * split vertically: a tabbed pane on top and the message input below. Tab indices are 0 Chat,
     * 1 Shared Files, 2 Tabule and 3 Down/Up Status, and the upload and download code selects tab
     * 3 by index.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        sendFileBtn = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        sendScreenshotBtn = new javax.swing.JButton();
        quitBtn = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        userList = new JList();
        statusLbl = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel3 = new javax.swing.JPanel();
        sendBtn = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        messageTxt = new javax.swing.JTextArea();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane4 = new javax.swing.JScrollPane();
        sharedFilesList = new JList();
        jPanel5 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jPanel6 = new javax.swing.JPanel();
        jScrollPane5 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jPanel7 = new javax.swing.JPanel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Collab Client");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));

        sendFileBtn.setMnemonic('f');
        sendFileBtn.setText("send file...");
        sendFileBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendFileBtnActionPerformed(evt);
            }
        });

        jPanel1.add(sendFileBtn);

        jButton3.setMnemonic('r');
        jButton3.setText("share file...");
        // This button gets no listener and starts disabled.
        jButton3.setEnabled(false);
        jPanel1.add(jButton3);

        sendScreenshotBtn.setMnemonic('o');
        sendScreenshotBtn.setText("send screenshot");
        sendScreenshotBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendScreenshotBtnActionPerformed(evt);
            }
        });

        jPanel1.add(sendScreenshotBtn);

        quitBtn.setMnemonic('q');
        quitBtn.setText("quit");
        quitBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                quitBtnActionPerformed(evt);
            }
        });

        jPanel1.add(quitBtn);

        getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);

        // Placeholder model, replaced in the constructor by userModel.
        userList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        userList.setPreferredSize(new java.awt.Dimension(60, 85));
        jScrollPane1.setViewportView(userList);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.WEST);

        statusLbl.setText(" ");
        getContentPane().add(statusLbl, null);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setDividerSize(8);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setContinuousLayout(true);
        jSplitPane1.setOneTouchExpandable(true);
        jPanel3.setLayout(new java.awt.BorderLayout());

        sendBtn.setMnemonic('s');
        sendBtn.setText("send");
        sendBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendBtnActionPerformed(evt);
            }
        });

        jPanel3.add(sendBtn, java.awt.BorderLayout.EAST);

        messageTxt.setColumns(20);
        messageTxt.setRows(5);
        // Only ancestorRemoved forwards, and it goes to an empty handler.
        messageTxt.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
                messageTxtAncestorRemoved(evt);
            }
        });
        messageTxt.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                messageTxtKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                messageTxtKeyReleased(evt);
            }
        });

        jScrollPane3.setViewportView(messageTxt);

        jPanel3.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        jSplitPane1.setBottomComponent(jPanel3);

        logArea.setColumns(20);
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setRows(5);
        jScrollPane2.setViewportView(logArea);

        jTabbedPane1.addTab("Chat", jScrollPane2);

        jPanel4.setLayout(new java.awt.BorderLayout());

        sharedFilesList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane4.setViewportView(sharedFilesList);

        jPanel4.add(jScrollPane4, java.awt.BorderLayout.CENTER);

        jButton1.setText("download");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel5.add(jButton1);

        jButton2.setText("delete");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel5.add(jButton2);

        jPanel4.add(jPanel5, java.awt.BorderLayout.SOUTH);

        jPanel5.getAccessibleContext().setAccessibleParent(jScrollPane4);

        jTabbedPane1.addTab("Shared Files", jPanel4);

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        // Every character typed into this area is sent to the server as a TABLE INSERT command,
        // see jTextArea1KeyTyped.
        jTextArea1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTextArea1KeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextArea1KeyPressed(evt);
            }
        });

        jScrollPane5.setViewportView(jTextArea1);

        org.jdesktop.layout.GroupLayout jPanel6Layout = new org.jdesktop.layout.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
        );
        jTabbedPane1.addTab("Tabule", jPanel6);

        jProgressBar1.setStringPainted(true);

        jLabel1.setText("Stav downloadu: ");

        org.jdesktop.layout.GroupLayout jPanel7Layout = new org.jdesktop.layout.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel7Layout.createSequentialGroup()
                .addContainerGap(110, Short.MAX_VALUE)
                .add(jPanel7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jProgressBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(90, 90, 90))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel7Layout.createSequentialGroup()
                .add(57, 57, 57)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jProgressBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(74, Short.MAX_VALUE))
        );
        // The fourth tab, index 3. It holds jLabel1 and the progress bar that the transfer code
        // updates.
        jTabbedPane1.addTab("Down/Up Status", jPanel7);

        jSplitPane1.setTopComponent(jTabbedPane1);

        jPanel2.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 418x329 window. On a 1920x1080 screen, x=(1920-418)/2=751 and
        // y=(1080-329)/2=375, with integer division dropping the half pixel.
        setBounds((screenSize.width-418)/2, (screenSize.height-329)/2, 418, 329);
    }//GEN-END:initComponents

    /**
     * Closes the log before the window's EXIT_ON_CLOSE ends the process. If logFile is null
     * because creation failed, the NullPointerException is caught and only a message is printed.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        try{
            logFile.close();
        }catch(Exception ex){
            System.err.println("Unable to close logfile...");
        }
    }//GEN-LAST:event_formWindowClosing

    private void messageTxtKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_messageTxtKeyReleased
        String zprava=messageTxt.getText().trim();
        // The handler fires on release of Enter, after the newline is already in the text area, and
        // trim() removes that newline before sending.
        if ((zprava.length()>0)&&(evt.getKeyCode()==java.awt.event.KeyEvent.VK_ENTER)){            
            // Same sending path as the send button: a byte-count header, then the "nick: text"
            // line.
            sendString(COMMAND_MESSAGE,nick+": "+zprava);
            messageTxt.setText("");
            messageTxt.requestFocus();
        }
    }//GEN-LAST:event_messageTxtKeyReleased

    private void messageTxtAncestorRemoved(javax.swing.event.AncestorEvent evt) {//GEN-FIRST:event_messageTxtAncestorRemoved
    }//GEN-LAST:event_messageTxtAncestorRemoved

    private void jTextArea1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextArea1KeyPressed
    }//GEN-LAST:event_jTextArea1KeyPressed

    private void jTextArea1KeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextArea1KeyTyped
       // Sends the typed character; keys that type none (Shift, arrows) send nothing. The
       // receiving side takes only the first character inside the quotes.
       send("TABLE INSERT \""+evt.getKeyChar()+"\"");
    }//GEN-LAST:event_jTextArea1KeyTyped

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
     // With no selection, getSelectedValue returns null and String.valueOf makes "null", which has
     // no "(", so nothing is sent.
     String deletedFile=String.valueOf(sharedFilesList.getSelectedValue());
     if (deletedFile.length()>1&&deletedFile.lastIndexOf("(")>=0){
     // Drops the "(length)" suffix, so "notes.txt(120)" gives "notes.txt". Unlike GETFILE, the
     // name goes out without quotes.
     deletedFile=deletedFile.substring(0,deletedFile.lastIndexOf("("));
     send("DELETEFILE "+deletedFile);
     }
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Asks the server for the selected shared file on the file channel. The reply arrives as a
     * FILE header that checkFileConnection picks up on a later timer tick.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        Object soubor=sharedFilesList.getSelectedValue();
        if (soubor!=null){
            String souborStr=soubor.toString();
            // Using the last parentheses keeps any in the name. "notes.txt(120)" gives zavorka1=9
            // and zavorka2=13, so nazev is "notes.txt", the length is "120", and the line sent is
            // GETFILE "notes.txt" 120.
            int zavorka1=souborStr.lastIndexOf("(");
            int zavorka2=souborStr.lastIndexOf(")");
            String nazev=souborStr.substring(0,zavorka1);
            // downloadBtn is this same button. It is disabled here, and this class never
            // re-enables it.
            downloadBtn.setEnabled(false);
            jLabel1.setText("Stav downloadu:");
            this.fileStreamSend("GETFILE \""+nazev+"\" "+souborStr.substring(zavorka1+1,zavorka2));
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Captures the whole default screen as PNG and uploads it like a file under the name
     * screenshot-<nick>-<n>.png.
     */
    private void sendScreenshotBtnActionPerformed(java.awt.event.ActionEvent evt){//GEN-FIRST:event_sendScreenshotBtnActionPerformed
        try{
            // The frame is hidden during the capture so that it does not appear in the image.
            setVisible(false);
            Toolkit toolkit =  Toolkit.getDefaultToolkit ();
            Dimension screenSize = toolkit.getScreenSize();
            Rectangle screenRect = new Rectangle(screenSize);
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(screenRect);
            setVisible(true);
            ByteArrayOutputStream inMemory=new ByteArrayOutputStream();
            // Encoding into memory first gives the exact byte count, which the FILE header needs
            // before any content is written.
            ImageIO.write(image,"png",inMemory);
            // The header is only buffered here, not flushed. It goes out ahead of the image bytes
            // that the SendingThread writes into the same stream.
            fileOutStream.print("FILE \"screenshot-"+nick+"-"+scrshotNum+".png\" "+inMemory.size()+"\n");
            scrshotNum++;
            ByteArrayInputStream inMemoryInput=new ByteArrayInputStream(inMemory.toByteArray());
            jLabel1.setText("Stav uploadu:");
            // Switches to the Down/Up Status tab, index 3, so the progress bar is visible.
            jTabbedPane1.setSelectedIndex(3);
            SendingThread st=new SendingThread(this,fileOutStream,inMemoryInput,inMemory.size());
            st.start();
        }catch(Exception ex){
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Unable to send screenshot, "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_sendScreenshotBtnActionPerformed

    /**
     * Uploads a user-chosen file. The name is checked against possibleChars, a FILE header with
     * the name and length goes on the file channel, and a SendingThread streams the content after
     * it.
     */
    private void sendFileBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendFileBtnActionPerformed
        JFileChooser jfc=new JFileChooser(new File("."));
        int choice=jfc.showOpenDialog(this);
        cestaKSouboru=jfc.getSelectedFile();
        // getSelectedFile can return a file even after a cancel, so both the choice and the null
        // case are checked before going on.
        if ((choice!=JFileChooser.APPROVE_OPTION)||(cestaKSouboru==null)){
            return;
        }
        // Rejects the whole file if any character of its name is outside possibleChars. For
        // example, "zpráva.txt" fails at 'á'.
        for (int i=0;i<cestaKSouboru.getName().length();i++){
            if (!possibleChars.contains(String.valueOf(cestaKSouboru.getName().charAt(i)))){
                JOptionPane.showMessageDialog(null,"Nazev souboru smi pouze obsahovat pismena a znaky anglicke klavesnice");
                return;
            }
        }
        jLabel1.setText("Stav uploadu:");
        try{
            InputStream fis=new BufferedInputStream(new FileInputStream(cestaKSouboru),65536);
            // Header line format: FILE "<name>" <length in bytes>. For a 120-byte notes.txt this
            // is FILE "notes.txt" 120.
            fileOutStream.print("FILE \""+cestaKSouboru.getName()+"\" "+cestaKSouboru.length()+"\n");
            // The 64 KiB buffer wraps fileOutStream, so the header still in fileOutStream's own
            // buffer is written before any file bytes.
            OutputStream bos=new BufferedOutputStream(fileOutStream,65536);
            jTabbedPane1.setSelectedIndex(3);
            // The length passes through a String to reach an int. Files longer than 2147483647
            // bytes make Integer.parseInt throw, and the catch below then shows the error.
            SendingThread st=new SendingThread(this,bos,fis,Integer.parseInt(String.valueOf(cestaKSouboru.length())));
            st.start();
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, "Unable to send file, "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_sendFileBtnActionPerformed

    private void messageTxtKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_messageTxtKeyPressed
        
    }//GEN-LAST:event_messageTxtKeyPressed

    private void sendBtnActionPerformed(java.awt.event.ActionEvent evt){//GEN-FIRST:event_sendBtnActionPerformed
        String zprava=messageTxt.getText().trim();
        if (zprava.length()>0){            
            sendString(COMMAND_MESSAGE,nick+": "+zprava);
            messageTxt.setText("");
            messageTxt.requestFocus();
        }
    }//GEN-LAST:event_sendBtnActionPerformed

    private void quitBtnActionPerformed(java.awt.event.ActionEvent evt){//GEN-FIRST:event_quitBtnActionPerformed
        // System.exit does not send a windowClosing event, so formWindowClosing does not run on
        // this path. Each log write in checkConnection is flushed right away.
        setVisible(false);
        System.exit(0);
        
    }//GEN-LAST:event_quitBtnActionPerformed
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds the windows on the event thread. The main frame is created but stays hidden; only
        // the ConnectFrame is shown, and it is given the main frame.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                MainFrame mainFr=new MainFrame();
                ConnectFrame conFr=new ConnectFrame();
                conFr.setMainFrame(mainFr);
                conFr.setVisible(true);
            }
        });
    }
    
    /**
     * Runs the whole blocking handshake right away, so fileSocket and the nick must already be
     * set. With fileSocket still null, initialiseConnection fails with a NullPointerException,
     * which its IOException catch does not handle.
     */
    public void setSocket(Socket socket) {
        this.socket=socket;
        initialiseConnection();
    }
    
    public void setFileSocket(Socket fileSocket) {
        this.fileSocket=fileSocket;
    }
    
    /**
     * Opens the log and the buffered streams of both sockets, then runs the handshake on the
     * calling thread. It sends MYNICK and GETUSERS and reads NEWNICK rows up to an empty line.
     * Next it sends REFILES and reads UP-SHARED FILE rows up to an empty line, then sends REFRESH.
     * Any replies after that are handled by checkConnection on timer ticks.
     */
    private void initialiseConnection() {
        try{
            try{
                // Date.toString gives a name made of the current time. If the logs directory is
                // missing or cannot be written, FileWriter throws, and the catch leaves logFile
                // null while the connection goes on.
                String nazevSouboru=new java.util.Date().toString();
                logFile=new BufferedWriter(new FileWriter("logs/"+nazevSouboru+".log"));
            }catch(Exception ex){
                System.out.println("Unable to create log file....");
            }
            outStream=new PrintStream(new BufferedOutputStream(socket.getOutputStream(),65536));
            inStream=new BufferedInputStream(socket.getInputStream(),65536);
            fileOutStream=new PrintStream(new BufferedOutputStream(fileSocket.getOutputStream(),65536));
            fileInStream=new BufferedInputStream(fileSocket.getInputStream(),65536);
            System.out.println("sending my nick "+nick);
            send("MYNICK "+nick);
            System.out.println("requesting other nicks");
            send("GETUSERS");
            String user;
            // getRow returns "" both for an empty line and at end of stream, so the loop ends in
            // either case. Rows that are not NEWNICK are read and dropped.
            while ((user=getRow()).length()>0) {
                System.out.println("adding "+user);
                if (user.startsWith("NEWNICK ")) {
                    userModel.addElement(user.substring("NEWNICK ".length(),user.length()));
                }
            }
        
         //pozadat server o soubory
            send("REFILES");
            System.out.println("sending request for uploaded files");
            String fileList;
            while((fileList=getRow()).length()>0){
                 if (fileList.startsWith("UP-SHARED FILE")){
                    // Parses a row such as UP-SHARED FILE "a b.txt" 120. The name lies between the
                    // first and last quote, so spaces inside it are kept. The length is the text
                    // after the last space, so the list gets "a b.txt(120)".
                    String name=fileList.substring(fileList.indexOf('"')+1,fileList.lastIndexOf('"'));
                    int len=Integer.parseInt(fileList.substring(fileList.lastIndexOf(' ')).trim());
                    sharedFiles.addElement(name+"("+len+")");
                      System.out.println("Recieve a name of file: "+name);
                 }
            }
            send("REFRESH");
        System.out.println("initialisation successfull");
        logArea.append("System: Conected!\n");
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Synchronized on the frame, so lines from different callers never interleave. The flush makes
     * each command leave at once instead of waiting for the 64 KiB buffer to fill.
     */
    protected synchronized void send(String cmd){
        outStream.print(cmd+"\n");
        outStream.flush();
    }

    /**
     * Same as send, but on the file channel. It is used for GETFILE requests.
     */
    protected synchronized void fileStreamSend(String cmd){
        fileOutStream.print(cmd+"\n");
        fileOutStream.flush();
    }
    
    /**
     * Reads bytes up to "\n" or end of stream and decodes them in the default charset. The "\n" is
     * dropped, but a "\r" before it would stay in the result. At end of stream this returns "" at
     * once.
     */
    protected synchronized String getRow() throws IOException{
        ByteArrayOutputStream returned=new ByteArrayOutputStream();
        int b;
        while(((b=inStream.read())>=0)&&(b!='\n')){
            returned.write(b);
        }
        System.out.println("rcvd: "+returned);
        return returned.toString();
    }

    public void setStatus(String txt){
        statusLbl.setText(txt);
    }
    
    public void setNick(String nick) {
        this.nick=nick;
    }
    
    /**
     * Sends two lines: the command with the content length in bytes, then the content. For
     * example, "MESSAGE 9" is followed by "bob: ahoj".
     */
    protected void sendString(String cmd,String content) {
        // The header counts bytes in the default charset, which is the one the PrintStream encodes
        // with. send also adds a "\n" after the content; the receiver reads only the counted
        // bytes, so that "\n" arrives as an empty line, which checkConnection skips.
        send(cmd+" "+content.getBytes().length);
        send(content);
        outStream.flush();
    }
    
    //metoda kontroluje, zda nam server neposlal nejaky soubor
    public synchronized void checkFileConnection(){
        String fileRadek;
        try{
            if ((fileInStream==null)||(fileInStream.available()==0)||(downloading)){
                return;
            }
            ByteArrayOutputStream fileRadekBuf=new ByteArrayOutputStream();
            int i;
            // The loop stops at "\n", at end of stream (-1) and also at a 0 byte.
            while(((i=fileInStream.read())!='\n')&&(i>0)){
                fileRadekBuf.write(i);
            }
            fileRadek=fileRadekBuf.toString().trim();
            System.out.println("file input data: "+fileRadek);
            if (fileRadek.startsWith("FILE ")){
                String name=fileRadek.substring(fileRadek.indexOf('"')+1,fileRadek.lastIndexOf('"'));
                int len=Integer.parseInt(fileRadek.substring(fileRadek.lastIndexOf(' ')).trim());
                // new File(name).getName() keeps only the last part of the path, so a name such as
                // "dir/x.png" is saved as sharedfiles/x.png. The sharedfiles directory must
                // already exist, or FileOutputStream throws and the catch below only prints the
                // trace.
                File file=new File("sharedfiles/"+new File(name).getName());
                OutputStream os=new BufferedOutputStream(new FileOutputStream(file));
                // Set before the thread starts, so later ticks leave fileInStream to the
                // SendingThread.
                downloading=true;
                jTabbedPane1.setSelectedIndex(3);
                System.out.println("Start SendingThread...");
                SendingThread st=new SendingThread(this,os,fileInStream,len,name);
                st.start();
                System.out.println("Sending thread stops...");
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles at most one command line per timer tick. Except for MESSAGE, which reads its counted
     * body here, any follow-up replies are left in the stream for later ticks; GETUSERS is the
     * other exception, reading its NEWNICK rows with getRow at once.
     */
    public void checkConnection(){
        String radek;
        try{
            if ((inStream==null)||(inStream.available()==0)){
                return;
            }
            ByteArrayOutputStream radekBuf=new ByteArrayOutputStream();
            int i;
            while(((i=inStream.read())!='\n')&&(i>0)){
                radekBuf.write(i);
            }
            radek=radekBuf.toString().trim();
            System.out.println("input data: "+radek);
            // This catches the "\n" that sendString sends after each message body, plus any blank
            // line.
            if (radek.equals("")){
                return;
            }
            if (radek.startsWith(COMMAND_MESSAGE)){
                // Reads exactly len bytes after the header and decodes them in the default charset,
                // the one outStream encodes with. sendString puts the content's byte count in the
                // header.
                int len=Integer.parseInt(radek.substring(COMMAND_MESSAGE.length()).trim());
                ByteArrayOutputStream msg=new ByteArrayOutputStream();
                for (int y=0;y<len;y++){
                    msg.write(inStream.read());
               }
                System.out.println("Dostal jsem zpravu: "+msg);
                // The same time string goes both to the chat area, in parentheses, and to the log
                // file, with "\r\n" line endings.
                String time=DateFormat.getTimeInstance().format(new Date());
                logArea.append("("+time+") "+msg.toString()+"\n");
                // Moves the caret to the end so the chat view scrolls to the newest line.
                logArea.setCaretPosition(logArea.getDocument().getLength());
                try{
                    logFile.write(time+": "+msg.toString()+"\r\n");
                    logFile.flush();
                }catch(Exception ex){}
            }else if (radek.startsWith("GETUSERS")) {
                    send("GETUSERS");
                    String user;
                    userModel.clear();
                    while ((user=getRow()).length()>0) {
                        System.out.println("adding "+user);
                        if (user.startsWith("NEWNICK ")){
                            userModel.addElement(user.substring("NEWNICK ".length(),user.length()));
                        }
                    }
                    sharedFiles.clear();
                    send("REDELFILES");
            } else if (radek.startsWith("SENDFILELIST")){
                sharedFiles.clear();
            } else if (radek.equals("WASDELETED")){
                sharedFiles.clear();
                send("REDELFILES");
            //pridavani zmenych dat pri zapisu do tabulky, protokol: TABLE INSERT "<insertedValue>"
            }else if (radek.startsWith("TABLE INSERT")){
               // The index is the length of the prefix with the opening quote (14), so TABLE
               // INSERT "x" gives 'x'. The character is always appended at the end of the text,
               // not at the caret.
               char word=radek.charAt("TABLE INSERT \"".length()); 
               jTextArea1.insert(String.valueOf(word), jTextArea1.getText().length());
            } else if (radek.startsWith("SHARED FILE")){
                String name=radek.substring(radek.indexOf('"')+1,radek.lastIndexOf('"'));
                int len=Integer.parseInt(radek.substring(radek.lastIndexOf(' ')).trim());
                sharedFiles.addElement(name+"("+len+")");
                String time=DateFormat.getTimeInstance().format(new Date());
                logArea.append("("+time+") "+"System: New file uploaded:"+name+"\n");
                logArea.setCaretPosition(logArea.getDocument().getLength());
            } else if (radek.startsWith("UP-SHARED FILE")){
                String name=radek.substring(radek.indexOf('"')+1,radek.lastIndexOf('"'));
                int len=Integer.parseInt(radek.substring(radek.lastIndexOf(' ')).trim());
                sharedFiles.addElement(name+"("+len+")");
            }
            
            
        }catch(IOException ex){
                // Shows the dialog but leaves the timer running, so the next tick whose
                // available() call throws shows it again.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Connection to the server has been lost!", "Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JSplitPane jSplitPane1;
    /**
     * Tab order matters: handlers pick tab 3 by index.
     */
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea logArea;
    private javax.swing.JTextArea messageTxt;
    private javax.swing.JButton quitBtn;
    private javax.swing.JButton sendBtn;
    private javax.swing.JButton sendFileBtn;
    private javax.swing.JButton sendScreenshotBtn;
    /**
     * Holds "name(length)" strings from sharedFiles, which the download and delete buttons parse.
     */
    private javax.swing.JList sharedFilesList;
    private javax.swing.JLabel statusLbl;
    private javax.swing.JList userList;
    // End of variables declaration//GEN-END:variables
    
}
