/*
 * Checks the BASIC interpreter by typing lines on the running program's console and comparing the
 * rows printed before READY. Numbered lines go into the stored program through program.
 * assertPrints clears the screen, enters one line and expects exactly the given rows, no more. All
 * tests share one started program, so each one begins with NEW.
 */
package jp.gr.java_conf.sol.basic.mz700;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * BASIC typed on the console of the started program, as a user types it.
 */
public class InterpreterTest {

	@Before
	public void start() {
		Screen.start();
		Screen.clear();
		// Removes any program left by an earlier test; the screen is cleared again so that NEW's
		// own output is gone.
		Screen.run("NEW");
		Screen.clear();
	}

	static void program(String... lines) {
		for (String line : lines) {
			Screen.enter(line);
		}
	}

	/** Lines are kept under 40 characters: Enter hands over one screen row. */
	static void assertPrints(String line, String... rows) {
		// Clearing puts the cursor on row 0, so the rows compared start at row 1. With no expected
		// rows, READY must follow the entered line directly.
		Screen.clear();
		assertEquals(asList(rows), Screen.run(line));
	}

	@Test
	public void programLinesAreStoredAndRun() {
		program("10 FORI=1TO3:PRINTI*I:NEXT", "20 PRINT\"DONE\"");
		assertPrints("RUN", "1", "4", "9", "DONE");
	}

	@Test
	public void listShowsTheLinesAndANumberAloneDeletesOne() {
		program("20 PRINT \"B\"", "10 PRINT\"A\":GOTO 30", "30 END");
		assertPrints("LIST", "10 PRINT\"A\":GOTO 30", "20 PRINT \"B\"", "30 END");
		assertPrints("LIST 20-", "20 PRINT \"B\"", "30 END");
		program("20");
		assertPrints("LIST -20", "10 PRINT\"A\":GOTO 30");

		// A page 1 letter reaches LIST as codes 5 and 6, which MZ700ProgramListPrintStream shows
		// as 0x67 and 0x68.
		Screen.type("40 PRINT\"A");
		Screen.key(KeyEvent.VK_B, 'B', InputEvent.SHIFT_DOWN_MASK);
		Screen.enter("\"");
		assertPrints("LIST 40", "40 PRINT\"A\u0067B\u0068\"");
		// GOTO 40 prints the page 1 B, which row() reads as b.
		assertPrints("GOTO 40", "Ab");
	}

	@Test
	public void directStatementsRunAtOnce() {
		assertPrints("PRINT 2+3*4", "14");
	}

	@Test
	public void inputReadsTheTypedAnswerWithoutThePrompt() {
		program("10 INPUT\"NAME\";N$,A", "20 PRINT N$;A*2");
		Screen.clear();
		Screen.enter("RUN");
		Screen.waitUntil(() -> Screen.row(1).equals("NAME"));
		// BOB is typed after NAME on row 1, and only the answer, not the prompt, becomes N$.
		Screen.enter("BOB");
		// A still needs a value, so the interpreter prompts again on the next row.
		Screen.waitUntil(() -> Screen.row(2).equals("? "));
		// The answer 21 gives A*2 = 42, which is printed straight after BOB.
		assertEquals(asList("BOB42"), Screen.run("21"));
	}

	@Test
	public void breakStopsTheProgramAndContGoesOn() throws Exception {
		program("10 IF A=0 THEN 10", "20 PRINT \"ON\"");
		Screen.clear();
		Screen.enter("RUN");
		// Gives RUN time to start looping before Shift+Backspace breaks into it.
		Thread.sleep(200);
		Screen.key(KeyEvent.VK_BACK_SPACE, '\b', InputEvent.SHIFT_DOWN_MASK);
		Screen.waitUntil(() -> Screen.row(2).equals("READY"));
		assertEquals(asList("RUN", "BREAK IN 10"), Screen.rows(0, 2));
		Screen.run("A=1");
		assertPrints("CONT", "ON");
	}

	@Test
	public void newEmptiesTheProgram() {
		program("10 PRINT 1");
		Screen.run("NEW");
		assertPrints("LIST");
		assertPrints("RUN");
	}

	@Test
	public void expressionsFollowPrecedenceAndTypes() {
		// Power binds before negation and multiplication: 2+9*2-2.5 = 17.5, -2^2 = -4, and 3*-3 =
		// -9. Numbers print with no spaces around them.
		assertPrints("PRINT 2+3^2*2-10/4;-2^2;(1+2)*-3", "17.5-4-9");
		// True is -1 and false is 0; => and >< are accepted as >= and <>.
		assertPrints("PRINT 1<2;2<=1;3=>3;1<>1;1><2", "-10-10-1");
		assertPrints("PRINT \"AB\"<\"B\";\"B\"=\"B\";\"C\"<\"B\"", "-1-10");
		// AND and OR work on the bits of the values: 6 AND 3 = 2, and -1 OR 0 = -1.
		assertPrints("PRINT 1<2 AND 2<1;1<2 OR 2<1;6 AND 3", "0-12");
		// A numeric variable that was never set is 0, and an unset string is empty.
		assertPrints("A$=\"X\"+\"Y\":B=7:PRINTA$;B;Z;Z$", "XY70");
		// A comma moves to the next 10-column zone, so 2 starts at column 10.
		assertPrints("PRINT1,2:PRINTTAB(3);\"T\";SPC(2);1",
			"1         2", "   T  1");
		assertPrints("PRINT \"A\"+1", "TYPE MISMATCH");
		assertPrints("A$=1", "TYPE MISMATCH");
		assertPrints("PRINT 1/0", "DIVISION BY ZERO");
		// Negating zero gives a value that prints as 0 and equals 0.
		assertPrints("X=0:Y=-X:PRINTY;Y=0;Y<0;0*-1", "0-100");
	}

	@Test
	public void mistakesEndInAnErrorAndTheNextLineRuns() {
		assertPrints("DIM D(-5)", "SUBSCRIPT OUT OF RANGE");
		program("10 DEF FNA(X)=FNA(X)+1", "20 PRINT FNA(1)");
		assertPrints("RUN", "OUT OF MEMORY IN 20");
		assertPrints("PRINT SQR(-1)", "ILLEGAL FUNCTION CALL");
		assertPrints("PRINT 0^-1", "OVERFLOW");
		// After the errors, the next direct line still runs.
		assertPrints("PRINT 1", "1");
	}

	@Test
	public void ifRunsTheRestOfTheLineOnlyWhenTrue() {
		program("10 IFX=0THENPRINT\"T\":X=1:GOTO10", "20 IF X THEN 40", "30 PRINT \"NO\"",
			"40 PRINT \"YES\"");
		assertPrints("RUN", "T", "YES");
	}

	@Test
	public void forNextLoops() {
		assertPrints("FORI=3TO1STEP-1:PRINTI;:NEXT:PRINTI", "3210");
		assertPrints("FORI=1TO2:FORJ=1TO2:PRINTI;J;:NEXTJ,I", "11122122");
		assertPrints("FORI=1TO2:FORJ=1TO9:NEXTI:PRINTI;J", "31");
		assertPrints("NEXT", "NEXT WITHOUT FOR");
	}

	@Test
	public void gosubReturnsAndOnChoosesALine() {
		program("10 FORI=0TO3:ONIGOSUB100,200:NEXT", "20 ON 2 GOTO 30,40", "30 PRINT \"X\"",
			"40 END", "100 PRINT \"A\";I:RETURN", "200 PRINT \"B\";I:RETURN");
		assertPrints("RUN", "A1", "B2");
		assertPrints("RETURN", "RETURN WITHOUT GOSUB");
	}

	@Test
	public void readTakesDataInOrderAndRestoreGoesBack() {
		program("10 READ A,B$,C$:PRINT A;B$;C$", "20 DATA 1, \"X,Y\" :DATA Z Z",
			"30 RESTORE 20:READ D:PRINT D", "40 READ A,B$,C$,D");
		assertPrints("RUN", "1X,YZ Z", "1", "OUT OF DATA IN 40");
	}

	@Test
	public void arraysHaveElevenElementsUnlessDimensioned() {
		program("10 DIMA(20),B$(2,3):A(20)=5", "20 B$(2,3)=\"Q\":C(10)=4",
			"30 PRINTA(20);B$(2,3);C(10);B$(1,3)");
		// C was never dimensioned but still has index 10; B$(1,3) is empty and prints nothing.
		assertPrints("RUN", "5Q4");
		assertPrints("C(11)=1", "SUBSCRIPT OUT OF RANGE");
	}

	@Test
	public void functionsGiveTheirValues() {
		program("10 A$=\"ABCD\":PRINTLEFT$(A$,2);", "20 PRINTRIGHT$(A$,3);MID$(A$,2,2);",
			"30 PRINTMID$(A$,3);LEN(A$);ASC(A$);", "40 PRINTCHR$(216);STR$(12);VAL(\"3.5X\");",
			"50 PRINTHEX$(255);STRING$(\"AB\",3)", "60 PRINTABS(-2);INT(-1.5);SGN(-3)",
			"70 PRINTSQR(16);PAI(1);RAD(180)", "80 DEF FNA(X)=X*X+Y:Y=1:X=5",
			"90 PRINT FNA(3);X");
		// Row 1 is AB, BCD, BC, CD, 4, 65, code 216, 12, 3.5, FF and ABABAB, kept on one row by
		// the trailing semicolons. FNA(3) = 3*3+1 = 10, and X stays 5.
		assertPrints("RUN", "ABBCDBCCD465\u00D8123.5FFABABAB", "2-2-1",
			"43.1415926535897933.141592653589793",
			"105");
		assertPrints("PRINT FNB(1)", "UNDEFINED FUNCTION");
		assertPrints("PRINT RND(1)<1;RND(1)>=0", "-1-1");
		// LOG(100) = 2, so LOG works in base 10.
		assertPrints("PRINTSIN(0);COS(0);EXP(0);LOG(100)", "0112");
		// TI$ is 6 characters long.
		assertPrints("PRINTATN(0);TAN(0);LEN(TI$);SIZE>0", "006-1");
	}

	@Test
	public void errorsNameTheLineAndStopAtStop() {
		assertPrints("PRNT 1", "SYNTAX ERROR");
		program("10 PRINT \"S\":STOP:PRINT \"C\"", "20 GOTO 99");
		assertPrints("RUN", "S", "BREAK IN 10");
		assertPrints("CONT", "C", "UNDEFINED LINE IN 20");
		assertPrints("CONT", "CAN'T CONTINUE");
		assertPrints("CIRCLE 1,2", "SYNTAX ERROR");
	}

	@Test
	public void traceShowsEachLine() {
		program("10 TRON:PRINT 1", "20 TROFF", "30 PRINT 3");
		List<String> rows = Screen.run("RUN");
		// TRON shows the number of each line that runs after it, so [20] is printed before TROFF,
		// and 3 follows on the same row.
		assertEquals(asList("1", "[20]3"), rows);
	}
}
