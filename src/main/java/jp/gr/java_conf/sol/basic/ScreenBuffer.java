/*
 * Holds a text screen as a Vector of rows, each a Line of width CustomCharacter cells, where a
 * cell whose code equals initialValue counts as blank. A Line's nextLine flag, set by connectLine,
 * marks a row that continues onto the row below. insert and delete follow these flags to shift
 * characters across the rows of one logical line and report the first and last rows they touched
 * through the two Ref arguments. scroll drops the top row and appends a blank one.
 */
package jp.gr.java_conf.sol.basic;

import java.awt.Point;
import java.util.Vector;

/**
 * SolBasic-J Screen Buffer Class
 */
public class ScreenBuffer {

    /**
     * パネルバッファの作成
     *
     * 最初はすべて初期値
     *
     * @param w 幅
     * @param h 高さ
     * @param initialValue 初期値
     */
    public ScreenBuffer(int w, int h, int initialValue) {
        this.width = w;
        this.height = h;
        this.initialValue = initialValue;

        /* a width x height Basic screen */
        for (int i=0; i < height; i++) {
            // Every row starts at full length, which set and get rely on for index access.
            buffer.addElement(createEmptyLine());
        }
    }

    /**
     * パネルバッファの全体をクリアする
     */
    public void clear() {
        // Fills with code 0 rather than initialValue and leaves each row's continuation flag as it
        // was.
        for (int y=0; y < height; y++) {
            for (int x=0; x < width; x++) {
                set(createCharacter(0), x, y);
            }
        }
    }

    /**
     * 初期値の行の作成
     *
     * @return 初期値の行
     */
    protected Line createEmptyLine() {
        Line line = new Line();
        for (int i=0; i < width; i++) {
            line.addElement(createCharacter(initialValue));
        }
        return line;
    }

    /**
     * キャラクタの作成
     *
     * @param c 文字コード
     * @return キャラクタ
     */
    public CustomCharacter createCharacter(int c) {
        return new CustomCharacter(c);
    }

    /**
     * ページ付きキャラクタの作成 (このクラスはページを持たないので無視する)
     *
     * @param c 文字コード
     * @param page ページ
     * @return キャラクタ
     */
    public CustomCharacter createCharacter(int c, int page) {
        return createCharacter(c);
    }

    /**
     * キャラクタの設定
     *
     * @param ch キャラクタ
     * @param x カーソルx座標
     * @param y カーソルy座標
     */
    public synchronized void set(CustomCharacter ch, int x, int y) {
        // Unlike get there is no bounds check, so an x or y outside the buffer makes Vector throw
        // ArrayIndexOutOfBoundsException.
        Line line = (Line)buffer.elementAt(y);
        line.setElementAt(ch, x);
    }

    /**
     * キャラクタの取得
     *
     * @param x カーソルx座標
     * @param y カーソルy座標
     * @return キャラクタ (範囲外ならnull)
     */
    public synchronized CustomCharacter get(int x, int y) {
        CustomCharacter obj = null;
        if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
            Line line = (Line)buffer.elementAt(y);
            obj = (CustomCharacter)line.elementAt(x);
        }
        return obj;
    }

    /**
     * 1行の文字列を取得
     */
    public Vector getLine(int sy) {
        Line line = (Line)buffer.elementAt(sy);
        Vector v = new Vector();
        boolean finish = false;
        // Stops at the first blank cell or past the right edge, where get returns null; e.g. a row
        // holding "AB" followed by blanks yields two characters.
        for (int x=0; !finish; x++) {
            CustomCharacter c = get(x, sy);
            if (c != null && c.getCode() != initialValue) {
                v.addElement(c);
            } else {
                finish = true;
            }
        }
        return v;
    }

    public Point delete(int x, int y, Ref fromLine, Ref toLine) {
        // fromLine is set only while it is empty, so across the recursive calls it keeps the first
        // row while toLine ends at the last.
        if (fromLine.getObject() == null) {
            fromLine.setObject(new Integer(y));
        }
        toLine.setObject(new Integer(y));

        Point p = new Point(x, y);

        Line line = (Line)buffer.elementAt(y);
        // Removes the cell left of the cursor; at column 0 of a row whose upper neighbour
        // continues into it, the row's first cell instead replaces the last cell of the row above
        // and the cursor moves there.
        if (x > 0) {
            line.removeElementAt(x - 1);
            p.x--;
        } else if (y > 0) {
            Line pLine = (Line)buffer.elementAt(y - 1);
            if (pLine.isNextLine()) {
                CustomCharacter c = (CustomCharacter)line.elementAt(0);
                line.removeElementAt(0);
                pLine.removeElementAt(width - 1);
                pLine.addElement(c);
                p.x = width - 1;
                p.y--;
            } else {
                line.removeElementAt(0);
            }
        } else {
            line.removeElementAt(0);
        }

        // The row is now width-1 long: a continued row pulls the next row's first cell onto its
        // end and recurses at column 1 there to close the gap, while any other row gets a blank
        // appended.
        if (line.isNextLine()) {
            CustomCharacter c = get(0, y + 1);
            line.addElement(c);
            set(c, width - 1, y);
            delete(1, y + 1, fromLine, toLine);
        } else {
            line.addElement(createCharacter(initialValue));
        }

        buffer.setElementAt(line, y);

        return p;
    }

    public void insert(CustomCharacter c, int x, int y, Ref fromLine, Ref toLine) {
        if (fromLine.getObject() == null) {
            fromLine.setObject(new Integer(y));
        }
        toLine.setObject(new Integer(y));

        Line line = (Line)buffer.elementAt(y);
        Line lastLine = line;
        int lastLineCount = y;
        for (boolean finish=false; !finish;) {
            // Walks the continuation flags to the last row of the logical line; the insert happens
            // only if that row's final cell is blank, otherwise nothing changes.
            if (lastLine.isNextLine()) {
                lastLine = (Line)buffer.elementAt(++lastLineCount);
            } else {
                finish = true;
            }
        }
        CustomCharacter last = (CustomCharacter)lastLine.elementAt(width - 1);
        if (last.getCode() == initialValue) {
            line.insertElementAt(c, x);
            // The insert made this row width+1 long. The extra character at index `width` is
            // pushed to the start of the next row, or on the last row (where it is the blank)
            // dropped.
            if (line.isNextLine()) {
                CustomCharacter ch = (CustomCharacter)line.elementAt(width);
                line.removeElementAt(width);

                insert(ch, 0, y + 1, fromLine, toLine);
            } else {
                line.removeElementAt(width);
            }
        }
    }

    /** スクロール */
    public void scroll() {
        /* move screen up one line */
        synchronized (buffer) {
            // Rows move up together with their continuation flags, and the new bottom row is blank
            // and not continued.
            buffer.removeElementAt(0);
            buffer.addElement(createEmptyLine());
        }
    }

    public void connectLine(int line) {
        Line ln = (Line)buffer.elementAt(line);
        ln.setNextLine(true);
    }

    /** 現在の幅 */
    private int width;
    /** 現在の高さ */
    private int height;
    /** 初期値 */
    private int initialValue;
    /** パネルバッファ */
    private Vector buffer = new Vector();

    class Line extends Vector {
        private boolean nextLine = false;
        boolean isNextLine() {
            return nextLine;
        }
        void setNextLine(boolean nextLine) {
            this.nextLine = nextLine;
        }
    }
}
