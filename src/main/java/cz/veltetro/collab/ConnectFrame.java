/*
 * Collects a nick, host and port, opens a command socket on the port and a file socket on port+1,
 * then passes the nick and both sockets to the MainFrame given through setMainFrame, shows that
 * frame and disposes itself. setMainFrame has to be called before the connect button is pressed,
 * because the handler uses mainFrame directly. On any exception the command socket is closed, an
 * error dialog appears, and the form stays open for another try.
 */
package cz.veltetro.collab;

import java.net.Socket;

import javax.swing.JOptionPane;

public class ConnectFrame extends javax.swing.JFrame {
    
    /**
     * Receives the connection; while it is still null, pressing connect throws
     * NullPointerException, which lands in the handler's catch and shows the error dialog.
     */
    protected MainFrame mainFrame;
    
    /** Creates new form ConnectFrame */
    public ConnectFrame() {
        initComponents();
    }
    
    public void setMainFrame(MainFrame mainFrame) {
        this.mainFrame=mainFrame;
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        nickLbl = new javax.swing.JLabel();
        nickTxt = new javax.swing.JTextField();
        hostLbl = new javax.swing.JLabel();
        hostTxt = new javax.swing.JTextField();
        portLbl = new javax.swing.JLabel();
        portTxt = new javax.swing.JTextField();
        connectBtn = new javax.swing.JButton();

        // Closing this form by its window ends the application, but dispose after a successful
        // connect does not.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Collab Client - connect");
        // Four rows of two cells, filled row by row: each label sits beside its field, and the
        // button takes the first cell of the last row.
        getContentPane().setLayout(new java.awt.GridLayout(4, 2, 4, 4));

        nickLbl.setText("nick:");
        getContentPane().add(nickLbl);
        nickTxt.setColumns(12);
        getContentPane().add(nickTxt);

        hostLbl.setText("server:");
        getContentPane().add(hostLbl);

        hostTxt.setText("localhost");
        getContentPane().add(hostTxt);

        portLbl.setText("port:");
        getContentPane().add(portLbl);

        // The file socket uses the next port, so this default gives 4445 for files.
        portTxt.setText("4444");
        getContentPane().add(portTxt);

        connectBtn.setMnemonic('c');
        connectBtn.setText("connect");
        connectBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectBtnActionPerformed(evt);
            }
        });

        getContentPane().add(connectBtn);

        pack();
        setLocationRelativeTo(null);
    }//GEN-END:initComponents

    private void connectBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_connectBtnActionPerformed
        Socket socket=null;
        try{
            // Surrounding spaces are trimmed; a non-number throws NumberFormatException, and its
            // message appears in the dialog.
            int port=Integer.parseInt(portTxt.getText().trim());
            socket=new Socket(hostTxt.getText().trim(),port);
            // For example, port 4444 gives a file connection to 4445; if that connect fails, the
            // catch closes the command socket already opened.
            Socket fileSocket=new Socket(hostTxt.getText().trim(),port+1);
            // MainFrame.initialiseConnection uses both sockets, so the file socket goes first.
            mainFrame.setNick(nickTxt.getText().trim());
            mainFrame.setFileSocket(fileSocket);
            mainFrame.setSocket(socket);
            mainFrame.setVisible(true);
            dispose();
        }catch(Exception ex){
            try{
                // socket is still null when parsing or the first connect failed, so there is
                // nothing to close.
                if (socket!=null) socket.close();
            }catch(Exception ex2){}
            // The dialog is modal on this form; an exception without a message shows "null" after
            // the colon.
            JOptionPane.showMessageDialog(this, "Unable to connect: "+ex.getMessage(), "Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_connectBtnActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton connectBtn;
    private javax.swing.JLabel hostLbl;
    private javax.swing.JTextField hostTxt;
    private javax.swing.JLabel nickLbl;
    private javax.swing.JTextField nickTxt;
    private javax.swing.JLabel portLbl;
    private javax.swing.JTextField portTxt;
    // End of variables declaration//GEN-END:variables
    
}
