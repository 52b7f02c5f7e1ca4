/*
 * Copies one file's bytes between streams on a separate thread, in a mode fixed by the
 * constructor. In sending mode it copies fis to os until fis ends. In receiving mode it reads
 * exactly delka bytes from is into os and then closes os. A complete received file whose name ends
 * in ".png" is opened in an Obrazek viewer. During the transfer the MainFrame's three transfer
 * buttons are disabled, and the progress bar advances by one per byte. Afterwards the buttons are
 * re-enabled and mainFrame.downloading is cleared.
 */
package cz.veltetro.collab;

import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendingThread extends Thread {
    protected InputStream fis = null;
    protected InputStream is = null;
    protected OutputStream os = null;
    protected int delka;
    protected boolean sending;
    protected MainFrame mainFrame;
    protected String fileName;

    @Override
    public void run() {
        mainFrame.screenshotBtn.setEnabled(false);
        mainFrame.fileBtn.setEnabled(false);
        mainFrame.downloadBtn.setEnabled(false);
        mainFrame.transferProgress.setValue(0);
        // The bar runs from 0 to delka, one step per byte copied.
        mainFrame.transferProgress.setMaximum(this.delka);
        if (sending) {
            try {
                int part;
                // Stops at the end of fis rather than at delka; os is flushed but left open.
                while ((part = fis.read()) >= 0) {
                    os.write(part);
                    mainFrame.transferProgress.setValue(mainFrame.transferProgress.getValue() + 1);
                }
                os.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!sending) {
            boolean failed = false;
            // try-with-resources closes the destination stream whether the copy ends normally or
            // by exception.
            try (OutputStream file = os) {
                for (int y = 0; y < this.delka; y++) {
                    int part = is.read();
                    // A stream that ends early, for example after 300 of 1000 bytes, raises
                    // EOFException naming both counts; this marks the transfer failed and skips
                    // the viewer.
                    if (part < 0) {
                        throw new EOFException("Spojeni skoncilo po " + y + " z " + this.delka + " bajtu");
                    }
                    file.write(part);
                    mainFrame.transferProgress.setValue(mainFrame.transferProgress.getValue() + 1);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                failed = true;
            }
            if (!failed && fileName.endsWith(".png")) {
                Obrazek okno = new Obrazek();
                okno.setTitle(fileName);
                // The viewer reads the image back from the sharedfiles directory under the same
                // name.
                okno.nactiObrazek("sharedfiles/" + fileName);
                // Makes the viewer its own okno, so a click on the image hides it.
                okno.setOkno(okno);
                okno.setPreferredSize(Toolkit.getDefaultToolkit().getScreenSize());
                okno.pack();
                okno.setVisible(true);

            }
            System.out.println((failed ? "Soubor neprisel cely: " : "Dostal jsem soubor: ") + fileName);
        }
        // Reached after either mode, including after a caught IOException.
        mainFrame.screenshotBtn.setEnabled(true);
        mainFrame.fileBtn.setEnabled(true);
        mainFrame.downloadBtn.setEnabled(true);
        mainFrame.downloading = false;
        System.out.println("File transfer complete...");
    }

    /**
     * Sending mode: fis is the source and os the destination; fileName stays null because only the
     * receiving path reads it.
     */
    public SendingThread(MainFrame mainFrame, OutputStream os, InputStream fis, int delka) {
        this.mainFrame = mainFrame;
        this.os = os;
        this.fis = fis;
        this.delka = delka;
        this.sending = true;
    }

    /**
     * Receiving mode: is supplies delka bytes and os receives them; fileName decides the viewer
     * step.
     */
    public SendingThread(MainFrame mainFrame, OutputStream os, InputStream is, int delka, String fileName) {
        this.mainFrame = mainFrame;

        this.is = is;
        this.delka = delka;
        this.os = os;
        this.fileName = fileName;

        this.sending = false;
    }
}
