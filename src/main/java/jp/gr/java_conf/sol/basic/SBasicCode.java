/*
 * Maps SolBasic-J keywords to numeric codes and back, in two groups: statements, which also hold
 * operators and words such as THEN and TO, and functions. Both groups come from string tables of a
 * name and a hex code, and four Hashtables are built from them lazily on first use, one per group
 * and direction. Single lookups return a fixed marker string or zero when nothing matches, and the
 * combined keyword lookups try statements before functions. Statement codes are 0x80 to 0xFD or
 * 0xFE81 to 0xFEAE and function codes are 0xFF80 to 0xFFC7, so no code belongs to both groups.
 */
package jp.gr.java_conf.sol.basic;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SolBasic-J Basic Code Definition Class
 */
public class SBasicCode {

    /** function code */
    public static final int FUNCTION_ABS = 0xff81;
    /**
     * Each constant equals the code parsed from its name's row in the function table; e.g. ASC's
     * row holds "$FFAB", which parses to 0xffab, so both must change together.
     */
    public static final int FUNCTION_ASC = 0xffab;
    public static final int FUNCTION_ATN = 0xff8a;
    public static final int FUNCTION_CHR$ = 0xffa0;
    public static final int FUNCTION_COS = 0xff83;
    public static final int FUNCTION_EXP = 0xff86;
    public static final int FUNCTION_FN = 0xffc7;
    public static final int FUNCTION_HEX$ = 0xffa2;
    public static final int FUNCTION_INT = 0xff80;
    public static final int FUNCTION_JOY = 0xff9e;
    public static final int FUNCTION_LEFT$ = 0xffba;
    public static final int FUNCTION_LEN = 0xffac;
    public static final int FUNCTION_LOG = 0xff8c;
    public static final int FUNCTION_MID$ = 0xffbc;
    public static final int FUNCTION_PAI = 0xff8e;
    public static final int FUNCTION_PEEK = 0xff89;
    public static final int FUNCTION_RAD = 0xff8f;
    public static final int FUNCTION_RIGHT$ = 0xffbb;
    public static final int FUNCTION_RND = 0xff88;
    public static final int FUNCTION_SGN = 0xff8b;
    public static final int FUNCTION_SIN = 0xff82;
    public static final int FUNCTION_SIZE = 0xffb5;
    public static final int FUNCTION_SQR = 0xff87;
    public static final int FUNCTION_STRING$ = 0xffc3;
    public static final int FUNCTION_STR$ = 0xffa1;
    public static final int FUNCTION_TAN = 0xff84;
    public static final int FUNCTION_VAL = 0xffad;
    public static final int FUNCTION_EOF = 0xff95;
    public static final int FUNCTION_ERL = 0xffb4;
    public static final int FUNCTION_ERN = 0xffb3;
    public static final int FUNCTION_TI$ = 0xffc4;

    /**
     * ステートメントコードからステートメント文字列を取得する
     *
     * @param c ステートメントコード
     * @return ステートメント文字列
     */
    public static String getStatement(int c) {
        // Builds the code-to-name table on the first call; later calls return at once.
        prepareStatementTable();
        String s = (String)statementTable.get(new Integer(c));
        // Rows with an empty name are placeholders for unused codes such as $82, so they map to ""
        // and are reported as unknown just like codes absent from the table.
        if (s == null || s.length() == 0) {
            s = "UNKNOWNSTATEMENT";
        }
        return s;
    }

    /**
     * ステートメント文字列の列挙を取得する
     *
     * @return ステートメント文字列の列挙
     */
    public static Enumeration getStatements() {
        // The enumeration follows Hashtable order, not table order, and includes the empty
        // placeholder names.
        prepareStatementTable();
        return statementTable.elements();
    }

    /**
     * ステートメント文字列からステートメントコードを取得する
     *
     * @param s ステートメント文字列
     * @return ステートメントコード
     */
    public static int getStatementCode(String s) {
        prepareStatementCodeTable();
        Integer i = (Integer)statementCodeTable.get(s);
        // 0 doubles as the not-found result, which works because the smallest code in the table is
        // 0x80; matching is exact and case-sensitive, so "goto" gives 0.
        if (i == null) {
            i = new Integer(0);
        }
        return i.intValue();
    }

    /**
     * ファンクションコードからファンクション文字列を取得する
     *
     * @param c ファンクションコード
     * @return ファンクション文字列
     */
    public static String getFunction(int c) {
        prepareFunctionTable();
        String s = (String)functionTable.get(new Integer(c));
        // Codes outside the function table, including every statement code, yield the marker
        // "UNKNOWNFUNCTION".
        if (s == null || s.length() == 0) {
            s = "UNKNOWNFUNCTION";
        }
        return s;
    }

    /**
     * ファンクション文字列の列挙を取得する
     *
     * @return ファンクション文字列の列挙
     */
    public static Enumeration getFunctions() {
        // Same Hashtable ordering as getStatements; every function row has a non-empty name.
        prepareFunctionTable();
        return functionTable.elements();
    }

    /**
     * ファンクション文字列からファンクションコードを取得する
     *
     * @param s ファンクション文字列
     * @return ファンクションコード
     */
    public static int getFunctionCode(String s) {
        prepareFunctionCodeTable();
        Integer i = (Integer)functionCodeTable.get(s);
        // As with statements, 0 means no match and names must match exactly, so "CHR" without the
        // "$" is not found.
        if (i == null) {
            i = new Integer(0);
        }
        return i.intValue();
    }

    /**
     * 文字列(ステートメント文字列とファンクション文字列)の列挙を取得する
     *
     * @return 文字列(ステートメント文字列とファンクション文字列)の列挙
     */
    public static Enumeration getKeywords() {
        // Copies both enumerations into one Vector so the caller gets statements first and then
        // functions, with the empty statement placeholders included.
        Enumeration s = getStatements();
        Enumeration f = getFunctions();
        Vector v = new Vector();
        for (;s.hasMoreElements();) {
            v.addElement(s.nextElement());
        }
        for (;f.hasMoreElements();) {
            v.addElement(f.nextElement());
        }
        return v.elements();
    }

    /**
     * 文字列(ステートメント文字列とファンクション文字列)からコードを取得する
     *
     * @param s 文字列
     * @return コード
     */
    public static int getKeyWordCode(String s) {
        // Statement names are tried first and functions only on 0; e.g. "SIN" is not a statement,
        // so it resolves to 0xFF82 from the function table, and a name in neither gives 0.
        int c;
        c = getStatementCode(s);
        if (c == 0) {
            c = getFunctionCode(s);
        }
        return c;
    }

    /**
     * コードから文字列(ステートメント文字列とファンクション文字列)を取得する
     *
     * @param c コード
     * @return 文字列
     */
    public static String getKeyWord(int c) {
        // getStatement never returns null, so the fallback runs exactly when the code is unknown
        // or a placeholder; a code in neither table comes back as "UNKNOWNFUNCTION".
        String s;
        s = getStatement(c);
        if (s == null || "UNKNOWNSTATEMENT".equals(s)) {
            s = getFunction(c);
        }
        return s;
    }

    /** ステートメントコードに対するステートメント文字列のテーブル */
    private static Hashtable statementTable = null;
    /** ステートメント文字列に対するステートメントコードのテーブル */
    private static Hashtable statementCodeTable = null;
    /** ファンクションコードに対するファンクション文字列のテーブル */
    private static Hashtable functionTable = null;
    /** ファンクション文字列に対するファンクションコードのテーブル */
    private static Hashtable functionCodeTable = null;

    /**
     * ステートメントテーブルの準備
     */
    private static void prepareStatementTable() {
        // A non-null table means it has already been built; each of the four tables is built by
        // its own method, independently of the others.
        if (statementTable != null) {
            return;
        }

        statementTable = new Hashtable();

        // Rows are added in array order, so if two rows ever shared a code the later name would
        // win.
        for (int i=0; i < statement.length; i++) {
            String str = statement[i][0];
            String code = statement[i][1];
            // Drops the leading "$" and parses the rest as hex, e.g. "$FEAE" becomes 0xFEAE =
            // 65198 and "$8A" becomes 138.
            int ch = Integer.parseInt(code.substring(1, code.length()), 16);
            statementTable.put(new Integer(ch), str);
        }
    }

    /**
     * ステートメントコードテーブルの準備
     */
    private static void prepareStatementCodeTable() {
        if (statementCodeTable != null) {
            return;
        }

        statementCodeTable = new Hashtable();

        // Keyed by name, so the empty-name placeholder rows all land on one key and each later put
        // replaces the one before.
        for (int i=0; i < statement.length; i++) {
            String str = statement[i][0];
            String code = statement[i][1];
            // Same "$"-stripping hex parse as the code-to-name table, e.g. "$E0" for TO gives 224.
            int ch = Integer.parseInt(code.substring(1, code.length()), 16);
            statementCodeTable.put(str, new Integer(ch));
        }
    }

    /**
     * ファンクションテーブルの準備
     */
    private static void prepareFunctionTable() {
        // Built from the function array only, so statement codes are never found here.
        if (functionTable != null) {
            return;
        }

        functionTable = new Hashtable();

        for (int i=0; i < function.length; i++) {
            String str = function[i][0];
            String code = function[i][1];
            // E.g. "$FF80" for INT gives 0xFF80 = 65408, matching FUNCTION_INT.
            int ch = Integer.parseInt(code.substring(1, code.length()), 16);
            functionTable.put(new Integer(ch), str);
        }
    }

    /**
     * ファンクションコードテーブルの準備
     */
    private static void prepareFunctionCodeTable() {
        if (functionCodeTable != null) {
            return;
        }

        // Name-to-code direction; all function names are distinct, so each key keeps its own code.
        functionCodeTable = new Hashtable();

        for (int i=0; i < function.length; i++) {
            String str = function[i][0];
            String code = function[i][1];
            int ch = Integer.parseInt(code.substring(1, code.length()), 16);
            functionCodeTable.put(str, new Integer(ch));
        }
    }

    /** Statement Table */
    private static final String[][] statement = {
        { "GOTO", "$80" },
        { "GOSUB", "$81" },
        { "", "$82" },
        { "RUN", "$83" },
        { "RETURN", "$84" },
        { "RESTORE", "$85" },
        { "RESUME", "$86" },
        { "LIST", "$87" },
        { "", "$88" },
        { "DELETE", "$89" },
        { "RENUM", "$8A" },
        { "AUTO", "$8B" },
        { "", "$8C" },
        { "FOR", "$8D" },
        { "NEXT", "$8E" },
        { "PRINT", "$8F" },
        { "", "$90" },
        { "INPUT", "$91" },
        { "", "$92" },
        { "IF", "$93" },
        { "DATA", "$94" },
        { "READ", "$95" },
        { "DIM", "$96" },
        { "REM", "$97" },
        { "END", "$98" },
        { "STOP", "$99" },
        { "CONT", "$9A" },
        { "CLS", "$9B" },
        { "", "$9C" },
        { "ON", "$9D" },
        { "LET", "$9E" },
        { "NEW", "$9F" },
        { "POKE", "$A0" },
        { "OFF", "$A1" },
        { "MODE", "$A2" },
        { "SKIP", "$A3" },
        { "PLOT", "$A4" },
        { "LINE", "$A5" },
        { "RLINE", "$A6" },
        { "MOVE", "$A7" },
        { "RMOVE", "$A8" },
        { "TRON", "$A9" },
        { "TROFF", "$AA" },
        { "INPUT#", "$AB" },
        { "", "$AC" },
        { "GET", "$AD" },
        { "PCOLOR", "$AE" },
        { "PHOME", "$AF" },
        { "HSET", "$B0" },
        { "GPRINT", "$B1" },
        { "KEY", "$B2" },
        { "AXIS", "$B3" },
        { "LOAD", "$B4" },
        { "SAVE", "$B5" },
        { "MERGE", "$B6" },
        { "", "$B7" },
        { "CONSOLE", "$B8" },
        { "", "$B9" },
        { "OUT", "$BA" },
        { "CIRCLE", "$BB" },
        { "TEST", "$BC" },
        { "PAGE", "$BD" },
        { "", "$BE" },
        { "", "$BF" },
        { "ERASE", "$C0" },
        { "ERROR", "$C1" },
        { "", "$C2" },
        { "USR", "$C3" },
        { "BYE", "$C4" },
        { "", "$C5" },
        { "", "$C6" },
        { "DEF", "$C7" },
        { "", "$C8" },
        { "", "$C9" },
        { "", "$CA" },
        { "", "$CB" },
        { "", "$CC" },
        { "", "$CD" },
        { "WOPEN", "$CE" },
        { "CLOSE", "$CF" },
        { "DOPEN", "$D0" },
        { "", "$D1" },
        { "", "$D2" },
        { "", "$D3" },
        { "", "$D4" },
        { "", "$D5" },
        { "", "$D6" },
        { "", "$D7" },
        { "", "$D8" },
        { "KILL", "$D9" },
        { "", "$DA" },
        { "", "$DB" },
        { "", "$DC" },
        { "", "$DD" },
        { "", "$DE" },
        { "", "$DF" },
        { "BOOT", "$FEAE" },
        { "CLR", "$FEA6" },
        { "COLOR", "$FE83" },
        { "CURSOR", "$FEA4" },
        { "LIMIT", "$FEA7" },
        { "MUSIC", "$FEA2" },
        { "RESET", "$FE82" },
        { "SET", "$FE81" },
        { "TEMPO", "$FEA3" },
        { "VERIFY", "$FEA5" },
        { "STEP", "$E1" },
        { "THEN", "$E2" },
        { "TO", "$E0" },
        { "USING", "$E3" },
        { "AND", "$EC" },
        { "OR", "$EB" },
        { "SPC", "$E7" },
        { "TAB", "$E6" },
        { "¶", "$E4" },
        { "><", "$EE" },
        { "<>", "$EF" },
        { "=<", "$F0" },
        { "<=", "$F1" },
        { "=>", "$F2" },
        { ">=", "$F3" },
        { "=", "$F4" },
        { ">", "$F5" },
        { "<", "$F6" },
        { "+", "$F7" },
        { "-", "$F8" },
        { "/", "$FB" },
        { "*", "$FC" },
        { "~", "$FD" }
    };

    /** Function */
    private static final String[][] function = {
        { "ABS", "$FF81" },
        { "ASC", "$FFAB" },
        { "ATN", "$FF8A" },
        { "CHR$", "$FFA0" },
        { "COS", "$FF83" },
        { "EXP", "$FF86" },
        { "FN", "$FFC7" },
        { "HEX$", "$FFA2" },
        { "INT", "$FF80" },
        { "JOY", "$FF9E" },
        { "LEFT$", "$FFBA" },
        { "LEN", "$FFAC" },
        { "LOG", "$FF8C" },
        { "MID$", "$FFBC" },
        { "PAI", "$FF8E" },
        { "PEEK", "$FF89" },
        { "RAD", "$FF8F" },
        { "RIGHT$", "$FFBB" },
        { "RND", "$FF88" },
        { "SGN", "$FF8B" },
        { "SIN", "$FF82" },
        { "SIZE", "$FFB5" },
        { "SQR", "$FF87" },
        { "STRING$", "$FFC3" },
        { "STR$", "$FFA1" },
        { "TAN", "$FF84" },
        { "VAL", "$FFAD" },
        { "EOF", "$FF95" },
        { "ERL", "$FFB4" },
        { "ERN", "$FFB3" },
        { "TI$", "$FFC4" }
    };
}
