/*
 * Opens a Swing window with four icon buttons in a panel at the centre of the content pane. Each
 * button gets its icon or text in a different way: icon-only constructor, text-and-icon
 * constructor, text first then setIcon, and icon first then setText. main builds the frame and
 * makes it visible.
 */
package weltavia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ButtionWithImage extends JFrame {
    public static void main(String[] args) {
        // The argument is used as the window title.
        ButtionWithImage frame = new ButtionWithImage("Liver");
        frame.setVisible(true);
    }

    /**
     * The panel uses the JPanel default flow layout, so the buttons sit in a row and wrap when the
     * 300-pixel-wide frame is too narrow.
     */
    ButtionWithImage(String title) {
        // タイトルを設定する。
        setTitle(title);

        // フレームサイズ、表示位置を設定する。(x, y, 幅, 高さ)
        setBounds(100, 100, 300, 250);

        // フレームを閉じるときの処理を設定する。
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // コンポーネントを配置するためのパネルを作成する。
        JPanel p = new JPanel();

        // アイコンを読み込み。
        ImageIcon icon1 = new ImageIcon(
                "/Users/example/Dropbox/Program/HSS/icons/test2.png");

        // ボタンを作成し、アイコンを関連付ける。
        JButton button1 = new JButton(icon1);
        // A preferred size of 115x115 makes this button larger than the others, because the flow
        // layout honours preferred sizes.
        button1.setPreferredSize(new Dimension(115,115));
        
        // アイコンを読み込み。
        ImageIcon icon2 = new ImageIcon(
                "/Users/example/Dropbox/Program/HSS/icons/liver_H64.png");

        // ボタンを作成し、ボタンにタイトルも付ける。
        JButton button2 = new JButton("hasami", icon2);
        
        // This button starts with text only, and its icon is added afterwards.
        JButton button3 = new JButton("dentaku");
        
        // アイコンを読み込み。
        ImageIcon icon3 = new ImageIcon(
                "/Users/example/Dropbox/Program/HSS/icons/liver_H64.png");
        
        // ボタンにアイコンを関連付ける。
        button3.setIcon(icon3);

        // アイコンを読み込み。
        ImageIcon icon4 = new ImageIcon(
                "/Users/example/Dropbox/Program/HSS/icons/liver_H64.png");

        // ボタンを作成し、アイコンを関連付ける。
        JButton button4 = new JButton(icon4);
        
        // ボタンにタイトルを付ける。
        button4.setText("BAG");        
        
        // パネルにボタンを追加する。
        p.add(button1);
        p.add(button2);
        p.add(button3);
        p.add(button4);

        // フレームにパネルを追加する。
        Container contentPane = getContentPane();
        // The panel fills the centre region of the frame's content pane.
        contentPane.add(p, BorderLayout.CENTER);
    }
}
