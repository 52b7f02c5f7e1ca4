/*
 * A Swing window that shows one image in a scrollable label, with two buttons that zoom it in and
 * out by whole-number factors. nactiObrazek loads the image into ikonka, and it must be called
 * before either zoom button is used. Each zoom step rescales that stored original rather than the
 * last scaled copy, so repeated zooming does not pile up scaling loss. zvetseni holds the current
 * factor, starts at 1 and is shown in jLabel3. Clicking the image hides the window held in okno,
 * so setOkno has to be called before the image can be clicked.
 */
package cz.veltetro.collab;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class Obrazek extends JFrame {

    /**
     * Window that a click on the image hides; the receiving transfer thread sets it to the viewer
     * itself.
     */
    public Obrazek okno;
    /**
     * Unscaled image as loaded from the file; every zoom level is computed from it.
     */
    public ImageIcon ikonka;

    /**
     * Current zoom factor, kept at 1 or more: zooming out only acts while it is above 1.
     */
    public int zvetseni = 1;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;

    /**
     * Creates new form Obrazek
     */
    public Obrazek() {
        initComponents();
    }

    /**
     * Shows the image at its natural size by setting the unscaled icon directly.
     */
    public void nactiObrazek(String filename) {
        ikonka = new ImageIcon(filename);
        jLabel1.setIcon(ikonka);
    }

    public void setOkno(Obrazek okno) {
        this.okno = okno;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jLabel1 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();

        // A very large maximum lets the layout stretch the scroll pane as the window grows.
        jScrollPane1.setMaximumSize(new Dimension(100000, 100000));

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jLabel1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jLabel1MouseClicked(evt);
            }
        });
        // Putting the label in the viewport makes scroll bars appear once a scaled image is larger
        // than the pane.
        jScrollPane1.setViewportView(jLabel1);

        jButton1.setText("P\u0159ibli\u017eit");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Odd\u00e1lit");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jLabel2.setText("Aktualn\u00ed zv\u011bt\u0161en\u00ed:");

        jLabel3.setText("1");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the buttons and the two labels sit in one row, and the scroll pane spans
        // the full width, preferring 400 and free to grow.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .add(jButton1)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButton2)
                                .add(4, 4, 4)
                                .add(jLabel2)
                                .add(16, 16, 16)
                                .add(jLabel3)
                                .addContainerGap(92, Short.MAX_VALUE))
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        // Vertically, the row is aligned on text baselines above the scroll pane, which prefers
        // 343 and takes any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jButton1)
                                        .add(jButton2)
                                        .add(jLabel2)
                                        .add(jLabel3))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 343, Short.MAX_VALUE))
        );

        // Sizes the frame to its components' preferred sizes.
        pack();
    }

    private void jLabel1MouseClicked(MouseEvent evt) {
        okno.setVisible(false);
    }

    /**
     * Zoom out: lowers the factor by one and rescales the original; at factor 1 the button does
     * nothing.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        int width = ikonka.getImage().getWidth(null);
        int height = ikonka.getImage().getHeight(null);
        if (zvetseni > 1) {
            zvetseni--;
            jLabel3.setText(String.valueOf(zvetseni));
            Image sImage;
            // Factor 1 scales back to the original dimensions; for example, a 200×100 image at
            // factor 3 becomes 400×200 after one click.
            if (zvetseni == 1) {
                sImage = ikonka.getImage().getScaledInstance(width, height, Image.SCALE_FAST);
            } else {
                sImage = ikonka.getImage().getScaledInstance(width * zvetseni, height * zvetseni, Image.SCALE_FAST);
            }
            jLabel1.setIcon(new ImageIcon(sImage));
        }
    }

    /**
     * Zoom in: tries the next factor and keeps it only if the result stays under the pixel limit.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        int width = ikonka.getImage().getWidth(null);
        int height = ikonka.getImage().getHeight(null);
        // Incremented before the check so the limit is tested on the factor about to be shown; the
        // else branch undoes it.
        zvetseni++;
        // only zoom in while the scaled image stays below 16 million pixels
        if (height * zvetseni * width * zvetseni < 16000000) {
            // For a 1000×1000 image at factor 3 this asks for a 3000×3000 copy, which is 9,000,000
            // pixels and so under the limit.
            Image sImage = ikonka.getImage().getScaledInstance(zvetseni * width,
                    zvetseni * height, Image.SCALE_FAST);
            jLabel1.setIcon(new ImageIcon(sImage));
        } else {
            // For a 2000×2000 image going to factor 2, 4000·4000 is exactly 16,000,000, which is
            // not below the limit, so the factor returns to 1.
            zvetseni--;
        }
        // Runs in both branches, so after a rejected step it shows the unchanged factor again.
        jLabel3.setText(String.valueOf(zvetseni));
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            // Runs on the event dispatch thread; the window opens with no image loaded.
            @Override
            public void run() {
                new Obrazek().setVisible(true);
            }
        });
    }
}
