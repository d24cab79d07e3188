/*
 * Runs S-BASIC: start reads console lines, tokenizes each, and either files a numbered line into
 * the ordered program or runs it at once through execute, step and statement. Expressions are
 * parsed by recursive descent, from expression through conjunction, relation, sum, term and unary
 * down to primary, giving a Double or a BasicString. One cursor (code, pos, lineIndex) is shared
 * by everything: GOTO, GOSUB, FOR and FN move it, and Frames save and restore it. Variables,
 * arrays, functions, the FOR and GOSUB stacks and the DATA pointer live in fields that CLR, NEW,
 * RUN and LOAD reset. LIST and SAVE turn tokens back into text, and LOAD tokenizes that text
 * again.
 */
package basic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gr.java_conf.sol.basic.Console;
import jp.gr.java_conf.sol.basic.SBasicCode;
import jp.gr.java_conf.sol.basic.mz700.Tape;

/**
 * S-BASIC interpreter: reads lines from the console, stores numbered lines as the program and
 * runs the others at once.
 *
 * Lines are kept as tokens: a character code (0-255) stands for itself, and a keyword of
 * SBasicCode's tables stands as minus its code, so tape reader and interpreter share one list.
 */
public class CommandInterpreter {

  /** Token for the end of the tokens being run. Keyword tokens are -0x80 and below. */
  private static final int END = -1;

  /**
   * Each token is minus the code SBasicCode gives the name, so it compares directly with the
   * tokens that tokenize produces. '+', '-', '*', '/' and '=' are keywords too, so the parser
   * meets them as negative tokens, never as their characters.
   */
  private static final int TO = keyword("TO");
  private static final int STEP = keyword("STEP");
  private static final int THEN = keyword("THEN");
  private static final int GOTO = keyword("GOTO");
  private static final int GOSUB = keyword("GOSUB");
  private static final int DATA = keyword("DATA");
  private static final int REM = keyword("REM");
  private static final int FN = keyword("FN");
  private static final int TAB = keyword("TAB");
  private static final int SPC = keyword("SPC");
  private static final int AND = keyword("AND");
  private static final int OR = keyword("OR");
  private static final int PLUS = keyword("+");
  private static final int MINUS = keyword("-");
  private static final int TIMES = keyword("*");
  private static final int DIVIDE = keyword("/");
  private static final int EQUAL = keyword("=");

  /**
   * Messages for BasicError; execute prints them, followed by the line number when a program line
   * is running.
   */
  private static final String SYNTAX = "SYNTAX ERROR";
  private static final String TYPE = "TYPE MISMATCH";
  private static final String TAPE = "TAPE ERROR";

  /** A number at the start of a string, as VAL, INPUT and READ take it. */
  private static final Pattern NUMBER =
    Pattern.compile("\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)(E[-+]?\\d+)?");

  /** Every keyword name of SBasicCode, for the tokenizer. */
  private static Vector keywords;

  private Console console;
  private BasicInputStream in;
  private BasicPrintStream out;
  /** The stream LIST prints through. */
  private BasicPrintStream listOut;

  /** The program: ProgramLine objects in line number order. */
  private Vector program = new Vector();
  /**
   * Variables map a name (ending in '$' for a string) to a Double or BasicString; arrays map a
   * name to an Array, and functions map a name to the Frame of its DEF.
   */
  private Hashtable variables = new Hashtable();
  private Hashtable arrays = new Hashtable();
  private Hashtable functions = new Hashtable();
  /**
   * Both stacks hold Frames with the innermost last: NEXT searches forStack from the top, and
   * RETURN pops the top of gosubStack.
   */
  private Vector forStack = new Vector();
  private Vector gosubStack = new Vector();

  /** The tokens being run, the position in them and their program line index (-1: direct). */
  private int[] code;
  private int pos;
  private int lineIndex;
  /** True where a statement may begin: at a line start, after ':' or THEN. */
  private boolean statementStart;

  /**
   * Volatile, so that a BREAK arriving through breakExecution is seen by the loop in execute
   * between statements.
   */
  private volatile boolean running;
  private volatile boolean breakRequested;
  /**
   * When set, goLine prints "[number]" each time a program line is entered, including when the run
   * simply falls through to the next line.
   */
  private boolean trace;
  /** Where CONT goes on: a program line index, -1 when it can't. */
  private int contIndex = -1;
  /**
   * Position within that line's tokens; it is saved by stop and restored by CONT after goLine has
   * reset pos to 0.
   */
  private int contPos;

  /** The next DATA item: its line index and position, and whether an item is there. */
  private int dataIndex;
  /**
   * Inside a DATA statement this is where the next item starts; outside one, it is where the
   * search for the next DATA token goes on.
   */
  private int dataPos;
  private boolean inData;

  /** Codes printed on the screen row since its start. */
  private int column;

  /**
   * Registers itself with the console, which hands BREAK to it.
   */
  public CommandInterpreter(Console console) {
    this.console = console;
    // Registration happens before the streams are built, so BREAK can reach this object from the
    // start.
    console.setInterpreter(this);
    in = new BasicInputStream(console.getInputStream());
    out = new BasicPrintStream(console.getOutputStream(), console);
    // LIST writes to the console until setListPrintStream replaces this; SAVE always writes its
    // own file stream instead.
    listOut = out;
  }

  /**
   * Sets the stream that LIST prints through.
   */
  public void setListPrintStream(BasicPrintStream listOut) {
    this.listOut = listOut;
  }

  /**
   * Reads and runs lines until the input ends.
   */
  public void start() throws IOException {
    BasicString line;
    while ((line = in.readLine()) != null) {
      // A new input line starts at the left edge, so INPUT and PRINT's comma and TAB measure from
      // 0.
      column = 0;
      code = tokenize(line);
      pos = 0;
      // Direct mode: -1 keeps STOP and error messages from naming a program line, and tells step
      // to stop at the end of these tokens.
      lineIndex = -1;
      // A leading digit makes this a program line to store. A blank line peeks END and does
      // nothing, without printing READY.
      if (isDigit(peek())) {
        storeLine();
      } else if (peek() != END) {
        execute();
        print("READY\n");
      }
    }
  }

  /**
   * Stops a running program before its next statement.
   */
  public void breakExecution() {
    // A BREAK is only recorded while something runs, so one pressed at the prompt does not stop
    // the next RUN; execute clears the flag anyway.
    if (running) {
      breakRequested = true;
    }
  }

  /** Runs from the current position until the program ends, stops or fails. */
  private void execute() {
    running = true;
    breakRequested = false;
    statementStart = true;
    try {
      // The loop ends once something sets running to false: END, STOP, BREAK, NEW, LOAD, RUN of an
      // empty program, or the end of the tokens.
      while (running) {
        step();
      }
    } catch (BasicError | StackOverflowError | OutOfMemoryError e) {
      newLine();
      print(e instanceof BasicError ? e.getMessage() : "OUT OF MEMORY");
      if (lineIndex >= 0) {
        print(" IN " + line(lineIndex).number);
      }
      print("\n");
    }
    running = false;
    // Leaves the cursor at column 0, so the READY that start prints next begins a fresh row.
    newLine();
  }

  private void step() {
    // Checked before every token, so even a tight GOTO loop stops between statements; stop records
    // the position for CONT.
    if (breakRequested) {
      breakRequested = false;
      stop();
      return;
    }
    int t = peek();
    if (t == END) {
      // The end of a direct line, or of the last program line, ends the run; otherwise control
      // falls into the next line in number order.
      if (lineIndex < 0 || lineIndex + 1 >= program.size()) {
        running = false;
      } else {
        goLine(lineIndex + 1);
      }
    } else if (t == ':') {
      pos++;
      statementStart = true;
    } else if (!statementStart) {
      throw new BasicError(SYNTAX);
    } else {
      statementStart = false;
      statement();
    }
  }

  /** A statement that starts with no keyword is a LET without the word. */
  private void statement() {
    // Every token below END is a keyword, so its name selects the case, and pos++ consumes it. A
    // line starting with a letter runs as LET. A keyword that is not a statement, such as a
    // function name, reaches default.
    switch ((peek() < END) ? SBasicCode.getKeyWord(-code[pos++]) : "LET") {
      case "LET":
        // The target, including any array subscripts, is resolved before the value after '=' is
        // evaluated.
        assign(target(), valueAfter(EQUAL));
        break;
      case "PRINT":
        printStatement();
        break;
      case "INPUT":
        input();
        break;
      case "IF":
        ifStatement();
        break;
      case "GOTO":
        goLine(findLine(lineNumber()));
        break;
      case "GOSUB": {
        // The line is looked up before anything is pushed, so an undefined target leaves the stack
        // untouched. The saved pos is just past the line number, so RETURN carries on with the
        // rest of the calling line.
        int target = findLine(lineNumber());
        gosubStack.addElement(new Frame(code, pos, lineIndex));
        goLine(target);
        break;
      }
      case "RETURN": {
        if (gosubStack.isEmpty()) {
          throw new BasicError("RETURN WITHOUT GOSUB");
        }
        Frame f = (Frame) gosubStack.lastElement();
        gosubStack.removeElementAt(gosubStack.size() - 1);
        resume(f);
        break;
      }
      case "ON":
        onStatement();
        break;
      case "FOR":
        forStatement();
        break;
      case "NEXT":
        nextStatement();
        break;
      case "DIM":
        do {
          String name = name();
          int[] dims = subscripts();
          // DIM of a name that already exists replaces the array with a fresh one holding only
          // initial values.
          arrays.put(name, new Array(dims, initial(name)));
        } while (accept(','));
        break;
      case "READ":
        do {
          Object[] target = target();
          BasicString item = readData();
          assignItem(target, item);
        } while (accept(','));
        break;
      case "DATA":
        // When executed, DATA is skipped; its items are only read, through readData, when READ
        // asks for them.
        skipStatement();
        break;
      case "RESTORE":
        // With a line number, the next READ starts searching for DATA at that line's index;
        // without one, at the first line.
        restore(isDigit(peek()) ? findLine(lineNumber()) : 0);
        break;
      case "DEF": {
        expect(FN);
        String name = name();
        expect('(');
        // The frame records where the body starts: the current line's tokens, just after '='. The
        // body is only evaluated later, when FN calls it, and a second DEF of the same name
        // replaces the first.
        Frame f = new Frame(null, 0, -1);
        f.var = name();
        expect(')');
        expect(EQUAL);
        f.code = code;
        f.pos = pos;
        functions.put(name, f);
        skipStatement();
        break;
      }
      case "REM":
        // REM ends the line: any ':' after it is ignored, and tokenize left its text raw.
        pos = code.length;
        break;
      case "END":
        running = false;
        // After END there is nothing to continue, so CONT reports CAN'T CONTINUE.
        contIndex = -1;
        break;
      case "STOP":
        stop();
        break;
      case "CONT":
        if (contIndex < 0) {
          throw new BasicError("CAN'T CONTINUE");
        }
        goLine(contIndex);
        // goLine has just set pos to 0, so the saved position must be restored after it, never
        // before.
        pos = contPos;
        contIndex = -1;
        break;
      case "CLS":
        // print treats this code, like '\n' and 0x15, as returning the column to 0.
        print(0x16);
        break;
      case "CLR":
        clear();
        break;
      case "TRON":
        trace = true;
        break;
      case "TROFF":
        trace = false;
        break;
      case "RUN": {
        // The target line is found before clear resets everything, so RUN to a missing line fails
        // with variables intact. Once the cursor moves to a program line, the rest of the direct
        // line is dropped.
        int target = isDigit(peek()) ? findLine(lineNumber()) : 0;
        clear();
        if (program.isEmpty()) {
          running = false;
        } else {
          goLine(target);
        }
        break;
      }
      case "LIST":
        listStatement();
        break;
      case "NEW":
        newProgram();
        break;
      case "LOAD":
        load();
        break;
      case "SAVE":
        save();
        break;
      default:
        throw new BasicError(SYNTAX);
    }
  }

  /* ---- statements ---- */

  private void printStatement() {
    // True unless the last item was followed by ';' or ',': PRINT "A"; leaves the cursor after A,
    // while PRINT "A" ends the row.
    boolean newLine = true;
    for (int t = peek(); t != END && t != ':'; t = peek()) {
      newLine = true;
      if (accept(';')) {
        newLine = false;
      } else if (accept(',')) {
        // Pads to the next multiple of 10, always with at least one space: column 3 moves to 10,
        // and column 10 moves to 20.
        do {
          print(' ');
        } while (column % 10 != 0);
        newLine = false;
      } else if (accept(TAB)) {
        // TAB(n) pads up to column n and does nothing when the column is already at or past n.
        int n = (int) numberArgument();
        while (column < n) {
          print(' ');
        }
      } else if (accept(SPC)) {
        for (int n = (int) numberArgument(); n > 0; n--) {
          print(' ');
        }
      } else {
        Object v = expression();
        // Numbers print through format, so 3.0 shows as "3"; strings go out code by code.
        print(v instanceof Double ? format(num(v)) : (BasicString) v);
      }
    }
    if (newLine) {
      print('\n');
    }
  }

  /**
   * The console hands back the whole screen row, so what was printed on it before the answer, the
   * prompt included, is dropped.
   */
  private void input() {
    BasicString prompt = new BasicString("? ");
    if (peek() == '"') {
      // A custom prompt may be followed by either ',' or ';'; both print the same way.
      prompt = stringLiteral();
      if (!accept(',')) {
        expect(';');
      }
    }
    // Every target is parsed before the first prompt, so a syntax error in the list asks nothing.
    Vector targets = new Vector();
    do {
      targets.addElement(target());
    } while (accept(','));

    // One answer line can fill several targets, one comma item each; when it falls short, the loop
    // prompts "? " again for the rest.
    for (int i = 0; i < targets.size();) {
      print(prompt);
      prompt = new BasicString("? ");
      // The column after the prompt marks where the answer begins. For INPUT "AGE";A, the console
      // returns the row "AGE25", and substring(3) leaves "25".
      int start = column;
      BasicString line = null;
      try {
        line = in.readLine();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      column = 0;
      // At the end of input the answer counts as empty, which still fills one target, so the loop
      // always advances.
      String answer = (line == null) ? "" : line.toString();
      // The limit of -1 keeps trailing empty items, so "1," fills two targets, the second with 0.
      // Items beyond the targets are dropped, and Math.min guards against a row shorter than the
      // prompt.
      String[] items = answer.substring(Math.min(start, answer.length())).split(",", -1);
      for (int j = 0; j < items.length && i < targets.size(); j++, i++) {
        Object[] target = (Object[]) targets.elementAt(i);
        BasicString item = new BasicString(items[j]);
        assignItem(target, item);
      }
    }
  }

  private void ifStatement() {
    // The condition must be a number; a comparison yields -1 or 0, and any value other than 0
    // counts as true.
    double condition = num(expression());
    expect(THEN);
    if (condition == 0) {
      // A false condition skips the whole rest of the line, including any statements after ':'.
      pos = code.length;
    } else if (isDigit(peek())) {
      goLine(findLine(lineNumber()));
    } else {
      // A statement after THEN runs on the same line; setting statementStart lets step accept it.
      statementStart = true;
    }
  }

  private void onStatement() {
    // The cast truncates toward zero, so 2.9 selects the second line.
    int n = (int) num(expression());
    boolean gosub = accept(GOSUB);
    if (!gosub) {
      expect(GOTO);
    }
    Vector lines = new Vector();
    // The whole list is read before n is checked, so pos ends after it and a GOSUB's return point
    // follows the list. ON 2 GOTO 100,200 goes to 200.
    do {
      lines.addElement(Integer.valueOf(lineNumber()));
    } while (accept(','));
    // Out of range goes on with the next statement.
    if (n < 1 || n > lines.size()) {
      return;
    }
    // Only the chosen line number must exist; the others in the list are never looked up.
    int target = findLine(((Integer) lines.elementAt(n - 1)).intValue());
    if (gosub) {
      gosubStack.addElement(new Frame(code, pos, lineIndex));
    }
    goLine(target);
  }

  private void forStatement() {
    String var = name();
    if (var.endsWith("$")) {
      throw new BasicError(TYPE);
    }
    // The start value is stored before the limit is read, so a limit expression that uses the
    // variable sees the new value.
    variables.put(var, Double.valueOf(num(valueAfter(EQUAL))));
    double limit = num(valueAfter(TO));
    double step = accept(STEP) ? num(expression()) : 1;
    // Re-entering a FOR of the same variable drops that frame and every loop inside it, so jumping
    // back to a FOR does not pile up frames.
    int i = findFor(var);
    if (i >= 0) {
      forStack.setSize(i);
    }
    // The frame saves the position after the FOR header, so the body is everything after it. The
    // limit is only tested at NEXT, so the body always runs at least once.
    Frame f = new Frame(code, pos, lineIndex);
    f.var = var;
    f.limit = limit;
    f.step = step;
    forStack.addElement(f);
  }

  private void nextStatement() {
    do {
      // NEXT without a name closes the innermost loop, whatever its variable.
      String var = isLetter(peek()) ? name() : null;
      int i = findFor(var);
      if (i < 0) {
        throw new BasicError("NEXT WITHOUT FOR");
      }
      Frame f = (Frame) forStack.elementAt(i);
      double v = num(variables.get(f.var)) + f.step;
      variables.put(f.var, checked(v));
      if ((f.step >= 0) ? (v <= f.limit) : (v >= f.limit)) {
        // Loops opened inside this one are discarded, and control jumps back after the FOR header;
        // the return skips any further names after ','.
        forStack.setSize(i + 1);
        resume(f);
        return;
      }
      // This loop is finished, so its frame is popped and the next name, as in NEXT J,I, is
      // handled in turn.
      forStack.setSize(i);
    } while (accept(','));
  }

  /** The innermost FOR of var, or of any variable when var is null; -1 when there is none. */
  private int findFor(String var) {
    for (int i = forStack.size() - 1; i >= 0; i--) {
      if (var == null || var.equals(((Frame) forStack.elementAt(i)).var)) {
        return i;
      }
    }
    return -1;
  }

  /** LIST [from][-[to]] */
  private void listStatement() {
    int from = 0;
    int to = Integer.MAX_VALUE;
    if (isDigit(peek())) {
      from = lineNumber();
      to = from;
    }
    if (accept(MINUS)) {
      to = isDigit(peek()) ? lineNumber() : Integer.MAX_VALUE;
    }
    list(listOut, from, to);
  }

  private void list(BasicPrintStream target, int from, int to) {
    for (int i = 0; i < program.size(); i++) {
      ProgramLine l = line(i);
      // Each line goes out as its number, one space, then its text with keywords spelled as
      // SBasicCode has them, which is also the form LOAD reads back.
      if (l.number >= from && l.number <= to) {
        BasicString text = new BasicString(l.number + " ");
        text.append(detokenize(l.code));
        text.append(new BasicString("\n"));
        target.write(text);
      }
    }
  }

  /**
   * The tape's program replaces the one in memory; a tape that can't be opened keeps it.
   */
  private void load() {
    // Without a quoted name, an empty name goes to Tape; it is only used to find the tape and to
    // echo.
    BasicString name = (peek() == '"') ? stringLiteral() : new BasicString("");
    InputStream is = null;
    try {
      is = Tape.getTape4Load(name);
    } catch (Exception ex) {
      // Any failure to open is reported on the error stream and then treated the same as no tape.
      ex.printStackTrace();
    }
    if (is == null) {
      throw new BasicError(TAPE);
    }
    print("LOADING ");
    print(name);
    print('\n');
    // newProgram clears variables and sets running to false, so LOAD inside a running program
    // stops it, and execute returns after this statement even though code now holds tape tokens.
    newProgram();
    // The old program is gone, so lineIndex must no longer refer to it; an error message then
    // names no line.
    lineIndex = -1;
    BasicInputStream tape = new BasicInputStream(is);
    try {
      for (BasicString l = tape.readLine(); l != null; l = tape.readLine()) {
        code = tokenize(l);
        pos = 0;
        // Lines from the tape that do not start with a digit are ignored.
        if (isDigit(peek())) {
          storeLine();
        }
      }
      tape.close();
    } catch (IOException ex) {
      throw new BasicError(TAPE);
    }
  }

  /** Writes the program as numbered text lines to the save tape. */
  private void save() {
    BasicString name = (peek() == '"') ? stringLiteral() : new BasicString("");
    String file = Tape.getTape4Save();
    if (file == null) {
      throw new BasicError(TAPE);
    }
    try {
      BasicPrintStream tape = new BasicPrintStream(new FileOutputStream(file), console);
      print("WRITING ");
      print(name);
      print('\n');
      // The whole program is written in LIST's format, so LOAD can read the file back.
      list(tape, 0, Integer.MAX_VALUE);
      tape.close();
    } catch (IOException ex) {
      throw new BasicError(TAPE);
    }
  }

  /** Stores the line at the current position; its number alone deletes it. */
  private void storeLine() {
    int number = lineNumber();
    // Spaces after the number are dropped, so "10 PRINT" stores its body starting at the PRINT
    // token.
    pos = skip(code, pos);
    int[] body = new int[code.length - pos];
    System.arraycopy(code, pos, body, 0, body.length);
    int i = 0;
    // A linear scan finds the first line not below number, which keeps the program in ascending
    // order.
    while (i < program.size() && line(i).number < number) {
      i++;
    }
    if (i < program.size() && line(i).number == number) {
      program.removeElementAt(i);
    }
    if (body.length > 0) {
      program.insertElementAt(new ProgramLine(number, body), i);
    }
    // Inserting or removing a line shifts the indexes, so a saved CONT position would no longer be
    // valid.
    contIndex = -1;
  }

  /** STOP and BREAK: CONT goes on from here. */
  private void stop() {
    newLine();
    if (lineIndex >= 0) {
      contIndex = lineIndex;
      // For STOP this is just past the statement; for BREAK, the place before the next statement,
      // so CONT continues from there.
      contPos = pos;
      print("BREAK IN " + line(lineIndex).number + "\n");
    } else {
      print("BREAK\n");
    }
    running = false;
  }

  /** NEW: no program, no variables, nothing to CONT; a running program stops. */
  private void newProgram() {
    program.removeAllElements();
    clear();
    contIndex = -1;
    running = false;
  }

  /** CLR: variables, arrays, functions, FOR and GOSUB, and DATA from the start. */
  private void clear() {
    variables.clear();
    arrays.clear();
    functions.clear();
    forStack.removeAllElements();
    gosubStack.removeAllElements();
    restore(0);
  }

  private void restore(int index) {
    dataIndex = index;
    dataPos = 0;
    inData = false;
  }

  /** The next DATA item, as written (quotes removed). */
  private BasicString readData() {
    while (dataIndex < program.size()) {
      int[] c = line(dataIndex).code;
      if (inData) {
        // A quoted item runs to the closing quote, and spaces after it are skipped so p sits on
        // the ',' or ':' that follows. For DATA 1, "A,B" ,3 the items are 1, A,B and 3.
        int p = skip(c, dataPos);
        StringBuffer sb = new StringBuffer();
        if (p < c.length && c[p] == '"') {
          for (p++; p < c.length && c[p] != '"'; p++) {
            sb.append((char) c[p]);
          }
          p = skip(c, p + 1);
        } else {
          for (; p < c.length && c[p] != ',' && c[p] != ':'; p++) {
            sb.append((char) c[p]);
          }
          // An unquoted item ends at ',' or ':' and is trimmed of surrounding spaces.
          sb = new StringBuffer(sb.toString().trim());
        }
        // Only a ',' keeps the statement open; at ':' or the end of the line, the search goes on
        // for another DATA in the same line, starting from dataPos.
        inData = p < c.length && c[p] == ',';
        dataPos = p + 1;
        return new BasicString(sb.toString());
      }
      while (dataPos < c.length && c[dataPos] != DATA) {
        dataPos++;
      }
      if (dataPos < c.length) {
        dataPos++;
        inData = true;
      } else {
        // This line holds no further DATA, so the search moves to the start of the next line.
        restore(dataIndex + 1);
      }
    }
    throw new BasicError("OUT OF DATA");
  }

  /* ---- expressions ---- */

  private Object expression() {
    Object v = conjunction();
    while (accept(OR)) {
      // AND and OR work bitwise on values truncated to int, which acts as logic on -1 and 0 and
      // gives, for example, 6 OR 3 = 7.
      v = Double.valueOf((int) num(v) | (int) num(conjunction()));
    }
    return v;
  }

  private Object conjunction() {
    Object v = relation();
    while (accept(AND)) {
      v = Double.valueOf((int) num(v) & (int) num(relation()));
    }
    return v;
  }

  /** Comparisons give -1 when true and 0 when false. */
  private Object relation() {
    Object v = sum();
    // Only a keyword token can be a comparison operator; this loop recognises one by the '<', '>'
    // or '=' it contains.
    while (peek() < END) {
      String op = SBasicCode.getKeyWord(-peek());
      if (op.indexOf('<') < 0 && op.indexOf('>') < 0 && !op.equals("=")) {
        break;
      }
      pos++;
      Object w = sum();
      int c;
      if (v instanceof Double && w instanceof Double) {
        c = Double.compare(num(v), num(w));
      } else if (v instanceof BasicString && w instanceof BasicString) {
        // Strings compare by String.compareTo, which here means by character code.
        c = v.toString().compareTo(w.toString());
      } else {
        throw new BasicError(TYPE);
      }
      // For example, "<>" is true when c is not 0, and "<=" is true when c is below 0 or equal to
      // 0. Chains run left to right, so 1<2<3 compares -1 with 3.
      boolean result = (c < 0 && op.indexOf('<') >= 0)
        || (c > 0 && op.indexOf('>') >= 0)
        || (c == 0 && (op.indexOf('=') >= 0));
      v = Double.valueOf(result ? -1 : 0);
    }
    return v;
  }

  private Object sum() {
    Object v = term();
    while (true) {
      if (accept(PLUS)) {
        Object w = term();
        if (v instanceof BasicString && w instanceof BasicString) {
          // append changes its receiver, so the left string is copied first; without the copy, a
          // variable's value would change.
          BasicString s = new BasicString(v.toString());
          s.append((BasicString) w);
          v = s;
        } else {
          v = checked(num(v) + num(w));
        }
      } else if (accept(MINUS)) {
        // Subtraction, like every other arithmetic operator, accepts numbers only; num raises TYPE
        // MISMATCH for a string.
        v = checked(num(v) - num(term()));
      } else {
        return v;
      }
    }
  }

  private Object term() {
    Object v = unary();
    while (true) {
      if (accept(TIMES)) {
        v = checked(num(v) * num(unary()));
      } else if (accept(DIVIDE)) {
        double d = num(unary());
        // A zero divisor is rejected before dividing, so it never reaches checked as an infinity.
        if (d == 0) {
          throw new BasicError("DIVISION BY ZERO");
        }
        v = checked(num(v) / d);
      } else {
        return v;
      }
    }
  }

  private Object unary() {
    if (accept(MINUS)) {
      // A sign applies to a whole power, so -2^2 is -4. A sign is also allowed after '^', so 2^-1
      // is 0.5.
      return checked(-num(unary()));
    }
    if (accept(PLUS)) {
      return Double.valueOf(num(unary()));
    }
    Object v = primary();
    // The exponent is parsed by unary, which loops on '^' itself, so powers group from the right:
    // 2^3^2 is 2^9, which is 512.
    while (accept('^')) {
      v = checked(Math.pow(num(v), num(unary())));
    }
    return v;
  }

  private Object primary() {
    int t = peek();
    if (accept('(')) {
      Object v = expression();
      expect(')');
      return v;
    }
    if (t == '"') {
      return stringLiteral();
    }
    // A literal may start with '.', as in .5; checked keeps it a valid number.
    if (isDigit(t) || t == '.') {
      return checked(number());
    }
    if (isLetter(t)) {
      String name = name();
      Object v;
      if (peek() == '(') {
        Object[] element = element(name, subscripts());
        // element returns the array's value slots and the index within them.
        v = ((Object[]) element[1])[((Integer) element[2]).intValue()];
      } else {
        v = variables.get(name);
      }
      // A variable never assigned reads as 0 or "", without being stored.
      return (v == null) ? initial(name) : v;
    }
    if (t < END) {
      pos++;
      Object v = function(-t);
      // Number results pass through checked, so SQR(-1), which is NaN, gives ILLEGAL FUNCTION
      // CALL, and LOG(0), which is minus infinity, gives OVERFLOW.
      return (v instanceof Double) ? checked(num(v)) : v;
    }
    throw new BasicError(SYNTAX);
  }

  private Object function(int f) {
    switch (f) {
      case SBasicCode.FUNCTION_ABS:
        return Double.valueOf(Math.abs(numberArgument()));
      case SBasicCode.FUNCTION_ATN:
        return Double.valueOf(Math.atan(numberArgument()));
      case SBasicCode.FUNCTION_COS:
        return Double.valueOf(Math.cos(numberArgument()));
      case SBasicCode.FUNCTION_EXP:
        return Double.valueOf(Math.exp(numberArgument()));
      case SBasicCode.FUNCTION_INT:
        return Double.valueOf(Math.floor(numberArgument()));
      case SBasicCode.FUNCTION_LOG:
        return Double.valueOf(Math.log10(numberArgument()));
      case SBasicCode.FUNCTION_PAI:
        // PAI(x) gives pi times x.
        return Double.valueOf(Math.PI * numberArgument());
      case SBasicCode.FUNCTION_RAD:
        return Double.valueOf(Math.toRadians(numberArgument()));
      case SBasicCode.FUNCTION_RND:
        // The argument is parsed and checked to be a number, but the result does not depend on it.
        numberArgument();
        return Double.valueOf(Math.random());
      case SBasicCode.FUNCTION_SGN:
        return Double.valueOf(Math.signum(numberArgument()));
      case SBasicCode.FUNCTION_SIN:
        return Double.valueOf(Math.sin(numberArgument()));
      case SBasicCode.FUNCTION_SQR:
        return Double.valueOf(Math.sqrt(numberArgument()));
      case SBasicCode.FUNCTION_TAN:
        return Double.valueOf(Math.tan(numberArgument()));
      case SBasicCode.FUNCTION_SIZE:
        // Reports the Java runtime's free heap in bytes.
        return Double.valueOf(Runtime.getRuntime().freeMemory());
      case SBasicCode.FUNCTION_TI$:
        // The current local time as six digits, hours, minutes, seconds.
        return new BasicString(new SimpleDateFormat("HHmmss").format(new Date()));
      case SBasicCode.FUNCTION_CHR$:
        return new BasicString(new char[] {(char) numberArgument()});
      case SBasicCode.FUNCTION_HEX$:
        // HEX$(255) gives "FF"; a negative argument gives the 32-bit two's complement form, so -1
        // gives "FFFFFFFF".
        return new BasicString(Integer.toHexString((int) numberArgument()).toUpperCase());
      case SBasicCode.FUNCTION_STR$:
        return format(numberArgument());
      case SBasicCode.FUNCTION_FN:
        return callFunction();
      case SBasicCode.FUNCTION_ASC:
      case SBasicCode.FUNCTION_LEN:
      case SBasicCode.FUNCTION_VAL:
      case SBasicCode.FUNCTION_LEFT$:
      case SBasicCode.FUNCTION_RIGHT$:
      case SBasicCode.FUNCTION_MID$:
      case SBasicCode.FUNCTION_STRING$:
        // These cases take a string first argument and are handled by the second switch below.
        break;
      default:
        throw new BasicError(SYNTAX);
    }
    // The functions of a string: (string[, numbers])
    expect('(');
    // Even VAL and LEN need a string here; a number raises TYPE MISMATCH.
    String s = str(expression()).toString();
    Object v;
    switch (f) {
      case SBasicCode.FUNCTION_ASC:
        // ASC of an empty string is 0.
        v = Double.valueOf(s.length() == 0 ? 0 : s.charAt(0));
        break;
      case SBasicCode.FUNCTION_LEN:
        v = Double.valueOf(s.length());
        break;
      case SBasicCode.FUNCTION_VAL:
        v = Double.valueOf(val(new BasicString(s)));
        break;
      case SBasicCode.FUNCTION_LEFT$:
        // LEFT$("ABC",5) gives "ABC", and a negative count gives "".
        v = new BasicString(s.substring(0, clip(num(valueAfter(',')), s)));
        break;
      case SBasicCode.FUNCTION_RIGHT$:
        // RIGHT$("ABC",2): 3 - 2 = 1, so the result is "BC".
        v = new BasicString(s.substring(s.length() - clip(num(valueAfter(',')), s)));
        break;
      case SBasicCode.FUNCTION_MID$: {
        // MID$ counts from 1: for MID$("ABCDE",2,3) start is 1 and the length is clipped against
        // "BCDE", giving "BCD". Without a length it runs to the end.
        int start = clip(num(valueAfter(',')) - 1, s);
        int length = accept(',') ? (int) num(expression()) : s.length();
        v = new BasicString(s.substring(start, start + clip(length, s.substring(start))));
        break;
      }
      default: { // STRING$
        StringBuffer sb = new StringBuffer();
        // STRING$("AB",3) gives "ABABAB"; a count of 0 or less gives "".
        for (int n = (int) num(valueAfter(',')); n > 0; n--) {
          sb.append(s);
        }
        v = new BasicString(sb.toString());
        break;
      }
    }
    expect(')');
    return v;
  }

  /** FN name(argument): the DEF FN expression with its parameter set to the argument. */
  private Object callFunction() {
    String name = name();
    Frame f = (Frame) functions.get(name);
    if (f == null) {
      throw new BasicError("UNDEFINED FUNCTION");
    }
    expect('(');
    // The argument is evaluated in the caller's tokens before the cursor moves to the body.
    Object argument = expression();
    expect(')');
    Object saved = variables.get(f.var);
    // assign checks the type, so a string parameter needs a string argument.
    assign(new Object[] {f.var}, argument);
    int[] savedCode = code;
    int savedPos = pos;
    // The body is evaluated where it sits, in its DEF line; the expression ends at ':' or at the
    // end of that line.
    code = f.code;
    pos = f.pos;
    try {
      return expression();
    } finally {
      code = savedCode;
      pos = savedPos;
      if (saved == null) {
        variables.remove(f.var);
      } else {
        variables.put(f.var, saved);
      }
    }
  }

  /** n as a length within s: 0 to the length of s. */
  private static int clip(double n, String s) {
    // The cast truncates: clip(2.7, "ABC") is 2, clip(5, "ABC") is 3, and clip(-1, "ABC") is 0.
    return (int) Math.max(0, Math.min(n, s.length()));
  }

  private double numberArgument() {
    expect('(');
    double v = num(expression());
    expect(')');
    return v;
  }

  private Object valueAfter(int token) {
    expect(token);
    return expression();
  }

  private double number() {
    StringBuffer sb = new StringBuffer();
    // Digits and points are gathered raw, so "1.2.3" fails to parse and becomes a SYNTAX ERROR, as
    // does a lone ".".
    while (pos < code.length && (isDigit(code[pos]) || code[pos] == '.')) {
      sb.append((char) code[pos++]);
    }
    if (pos < code.length && code[pos] == 'E') {
      sb.append((char) code[pos++]);
      // The exponent's sign was tokenized as a keyword, so the token just accepted is turned back
      // into a character: 1E-3 parses as "1E-3".
      if (accept(PLUS) || accept(MINUS)) {
        sb.append(code[pos - 1] == MINUS ? '-' : '+');
      }
      while (pos < code.length && isDigit(code[pos])) {
        sb.append((char) code[pos++]);
      }
    }
    try {
      return Double.parseDouble(sb.toString());
    } catch (NumberFormatException ex) {
      throw new BasicError(SYNTAX);
    }
  }

  private BasicString stringLiteral() {
    expect('"');
    StringBuffer sb = new StringBuffer();
    while (pos < code.length && code[pos] != '"') {
      sb.append((char) code[pos++]);
    }
    // Steps over the closing quote; an unclosed literal simply ends at the end of the line, and
    // peek then sees END.
    pos++;
    return new BasicString(sb.toString());
  }

  /* ---- variables ---- */

  /** A variable name: a letter, then letters and digits, with '$' for a string. */
  private String name() {
    if (!isLetter(peek())) {
      throw new BasicError(SYNTAX);
    }
    StringBuffer sb = new StringBuffer();
    // All characters are kept and matter, so AB and AB1 are different variables.
    while (pos < code.length && (isLetter(code[pos]) || isDigit(code[pos]))) {
      sb.append((char) code[pos++]);
    }
    if (pos < code.length && code[pos] == '$') {
      sb.append((char) code[pos++]);
    }
    return sb.toString();
  }

  private int[] subscripts() {
    expect('(');
    Vector v = new Vector();
    do {
      v.addElement(Double.valueOf(num(expression())));
    } while (accept(','));
    expect(')');
    int[] subscripts = new int[v.size()];
    for (int i = 0; i < subscripts.length; i++) {
      // intValue truncates toward zero, so a subscript of 2.7 selects element 2.
      subscripts[i] = ((Double) v.elementAt(i)).intValue();
    }
    return subscripts;
  }

  /** {name} for a variable, {name, values, index} for an array element. */
  private Object[] target() {
    String name = name();
    return (peek() == '(') ? element(name, subscripts()) : new Object[] {name};
  }

  /** An array without DIM gets 11 elements (0-10) in each dimension. */
  private Object[] element(String name, int[] subscripts) {
    Array a = (Array) arrays.get(name);
    if (a == null) {
      int[] dims = new int[subscripts.length];
      for (int i = 0; i < dims.length; i++) {
        // The number of dimensions comes from this first use, so after A(3,4), a later A(1) is out
        // of range.
        dims[i] = 10;
      }
      a = new Array(dims, initial(name));
      arrays.put(name, a);
    }
    return new Object[] {name, a.values, Integer.valueOf(a.index(subscripts))};
  }

  private void assign(Object[] target, Object value) {
    if (isString(target) != (value instanceof BasicString)) {
      throw new BasicError(TYPE);
    }
    if (target.length == 1) {
      // Plain variables are keyed by name; an element's value is written straight into the array's
      // slot.
      variables.put(target[0], value);
    } else {
      ((Object[]) target[1])[((Integer) target[2]).intValue()] = value;
    }
  }

  /** An INPUT answer or a DATA item: as it is for a string, its number otherwise. */
  private void assignItem(Object[] target, BasicString item) {
    // A numeric item goes through val, so "12AB" stores 12 and "X" stores 0.
    assign(target, isString(target) ? (Object) item : checked(val(item)));
  }

  private static boolean isString(Object[] target) {
    return ((String) target[0]).endsWith("$");
  }

  private static Object initial(String name) {
    return name.endsWith("$") ? (Object) new BasicString("") : Double.valueOf(0);
  }

  private static double num(Object v) {
    if (!(v instanceof Double)) {
      throw new BasicError(TYPE);
    }
    return ((Double) v).doubleValue();
  }

  private static BasicString str(Object v) {
    if (!(v instanceof BasicString)) {
      throw new BasicError(TYPE);
    }
    return (BasicString) v;
  }

  /**
   * Every computed or read number: never minus zero (-0 + 0 is 0), and an error when it is no
   * number or out of range.
   */
  private static Double checked(double d) {
    if (Double.isNaN(d)) {
      throw new BasicError("ILLEGAL FUNCTION CALL");
    }
    if (Double.isInfinite(d)) {
      throw new BasicError("OVERFLOW");
    }
    return Double.valueOf(d + 0.0);
  }

  /** The number at the start of s, 0 when there is none. */
  private static double val(BasicString s) {
    Matcher m = NUMBER.matcher(s.toString());
    // Leading spaces and a sign are accepted and only the start has to match: " -1.5E2X" gives
    // -150. A lowercase 'e' does not start an exponent.
    return m.lookingAt() ? Double.parseDouble(m.group().trim()) : 0;
  }

  /** Whole numbers print without ".0". */
  private static BasicString format(double d) {
    // Uses Java's own forms, so 0.5 stays "0.5" and 1e7 prints "1.0E7", which does not end in ".0"
    // and so keeps its point.
    String s = String.valueOf(d);
    if (s.endsWith(".0")) {
      s = s.substring(0, s.length() - 2);
    }
    return new BasicString(s);
  }

  /* ---- tokens and lines ---- */

  private static int keyword(String name) {
    return -SBasicCode.getKeyWordCode(name);
  }

  /**
   * Keywords need no spaces around them: at each place the longest keyword is taken. Nothing is
   * taken inside quotes, after REM, or in DATA items up to ':'.
   */
  static int[] tokenize(BasicString line) {
    // The keyword list is built once, on first use, and shared by every instance.
    if (keywords == null) {
      Vector v = new Vector();
      for (Enumeration e = SBasicCode.getKeywords(); e.hasMoreElements();) {
        String k = (String) e.nextElement();
        // An empty name would match at every position, so it is left out.
        if (k.length() > 0) {
          v.addElement(k);
        }
      }
      keywords = v;
    }
    String text = line.toString();
    // Each token consumes at least one character, so the text length is an upper bound on the
    // count.
    int[] tokens = new int[text.length()];
    int n = 0;
    boolean quoted = false;
    int raw = 0; // REM or DATA while their text is not tokenized
    for (int i = 0; i < text.length();) {
      char c = text.charAt(i);
      String found = null;
      // No keyword is searched for inside quotes or raw text. Outside them, keywords are matched
      // with no check for word boundaries, so a name containing a keyword's spelling is split by
      // it.
      for (int k = 0; !quoted && raw == 0 && k < keywords.size(); k++) {
        String name = (String) keywords.elementAt(k);
        // When one keyword starts another at this position, the longer one wins.
        if (text.startsWith(name, i) && (found == null || name.length() > found.length())) {
          found = name;
        }
      }
      if (found != null) {
        tokens[n] = keyword(found);
        // After REM the rest of the line stays raw; after DATA it stays raw until a ':' outside
        // quotes.
        if (tokens[n] == REM || tokens[n] == DATA) {
          raw = tokens[n];
        }
        n++;
        i += found.length();
        continue;
      }
      if (c == '"') {
        // Quotes toggle even in raw DATA text, so a ':' inside a quoted item does not end the
        // DATA.
        quoted = !quoted;
      } else if (c == ':' && !quoted && raw == DATA) {
        raw = 0;
      }
      // Every other character, spaces included, is stored as its own code.
      tokens[n++] = c;
      i++;
    }
    int[] result = new int[n];
    System.arraycopy(tokens, 0, result, 0, n);
    return result;
  }

  private static BasicString detokenize(int[] tokens) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < tokens.length; i++) {
      sb.append(tokens[i] < 0 ? SBasicCode.getKeyWord(-tokens[i]) : String.valueOf((char) tokens[i]));
    }
    return new BasicString(sb.toString());
  }

  /** A line number written in the code. */
  private int lineNumber() {
    if (!isDigit(peek())) {
      throw new BasicError(SYNTAX);
    }
    int n = 0;
    while (pos < code.length && isDigit(code[pos])) {
      // The digits "120" build 1, 12, 120 in turn.
      n = n * 10 + code[pos++] - '0';
    }
    return n;
  }

  private int findLine(int number) {
    for (int i = 0; i < program.size(); i++) {
      // Only an exact match counts, so a jump to a missing line raises UNDEFINED LINE.
      if (line(i).number == number) {
        return i;
      }
    }
    throw new BasicError("UNDEFINED LINE");
  }

  private ProgramLine line(int index) {
    return (ProgramLine) program.elementAt(index);
  }

  private void goLine(int index) {
    lineIndex = index;
    code = line(index).code;
    pos = 0;
    // Every jump begins a fresh statement at the start of the line.
    statementStart = true;
    if (trace) {
      print("[" + line(index).number + "]");
    }
  }

  private void resume(Frame f) {
    // The saved pos is just past a GOSUB's line number, an ON list, or a FOR header.
    code = f.code;
    pos = f.pos;
    lineIndex = f.lineIndex;
  }

  /** Goes to the next ':' outside quotes, or to the end of the line. */
  private void skipStatement() {
    boolean quoted = false;
    // A ':' inside a quoted string does not end the statement.
    for (; pos < code.length && (quoted || code[pos] != ':'); pos++) {
      if (code[pos] == '"') {
        quoted = !quoted;
      }
    }
  }

  /** Spaces, and the 0 codes a tape line may hold, are skipped. */
  private static int skip(int[] tokens, int p) {
    while (p < tokens.length && (tokens[p] == ' ' || tokens[p] == 0)) {
      p++;
    }
    return p;
  }

  private int peek() {
    // Moving pos past spaces is a side effect every parser step relies on. number and name read
    // code[pos] directly, so a space inside a number or a name ends it.
    pos = skip(code, pos);
    return (pos < code.length) ? code[pos] : END;
  }

  private boolean accept(int token) {
    if (peek() == token) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(int token) {
    if (!accept(token)) {
      throw new BasicError(SYNTAX);
    }
  }

  private static boolean isDigit(int t) {
    // Only ASCII digits count here.
    return t >= '0' && t <= '9';
  }

  private static boolean isLetter(int t) {
    // Only uppercase A to Z count as letters, so lowercase text is not a name.
    return t >= 'A' && t <= 'Z';
  }

  /* ---- output ---- */

  private void print(BasicString s) {
    for (int i = 0; i < s.length(); i++) {
      print(s.charAt(i));
    }
  }

  private void print(String s) {
    print(new BasicString(s));
  }

  /** Every code goes out as it is; the column follows the console's cursor. */
  private void print(int c) {
    // PrintStream.write(int) sends the low byte only, so each code goes out as one byte.
    out.write(c);
    // These codes bring the cursor back to the left edge; other codes below 0x20 leave the column
    // unchanged.
    if (c == '\n' || c == 0x15 || c == 0x16) {
      column = 0;
    } else if (c >= 0x20) {
      column++;
    }
  }

  private void newLine() {
    if (column > 0) {
      print('\n');
    }
  }

  /** A stored program line. */
  static class ProgramLine {
    final int number;
    final int[] code;

    ProgramLine(int number, int[] code) {
      this.number = number;
      this.code = code;
    }
  }

  /** A place to go back to: for GOSUB, FOR (with its variable) and DEF FN (with its parameter). */
  static class Frame {
    /**
     * The code, pos and lineIndex are the place to return to. var names a FOR variable or an FN
     * parameter, and limit and step are used by FOR only.
     */
    int[] code;
    int pos;
    int lineIndex;
    String var;
    double limit;
    double step;

    Frame(int[] code, int pos, int lineIndex) {
      this.code = code;
      this.pos = pos;
      this.lineIndex = lineIndex;
    }
  }

  /** An array: its upper bounds and its values, last subscript fastest. */
  static class Array {
    final int[] dims;
    final Object[] values;

    Array(int[] dims, Object initial) {
      this.dims = dims;
      int size = 1;
      for (int i = 0; i < dims.length; i++) {
        // A negative bound, as in DIM A(-1), is rejected before any memory is allocated.
        if (dims[i] < 0) {
          throw new BasicError("SUBSCRIPT OUT OF RANGE");
        }
        // The size is the product of bound+1 over all dimensions: DIM A(2,3) gives 3 * 4 = 12
        // slots.
        size *= dims[i] + 1;
      }
      values = new Object[size];
      Arrays.fill(values, initial);
    }

    int index(int[] subscripts) {
      if (subscripts.length != dims.length) {
        throw new BasicError("SUBSCRIPT OUT OF RANGE");
      }
      int index = 0;
      for (int i = 0; i < dims.length; i++) {
        // Each subscript must lie between 0 and its bound; a wrong number of subscripts was
        // already rejected above.
        if (subscripts[i] < 0 || subscripts[i] > dims[i]) {
          throw new BasicError("SUBSCRIPT OUT OF RANGE");
        }
        // Row by row: with dims {2,3}, A(1,2) is 1 * 4 + 2 = 6.
        index = index * (dims[i] + 1) + subscripts[i];
      }
      return index;
    }
  }

  /** An error of the BASIC program; its message is what the user sees. */
  static class BasicError extends RuntimeException {
    /**
     * Unchecked, so it unwinds through every parser method up to execute, which prints the
     * message.
     */
    BasicError(String message) {
      super(message);
    }
  }
}
