/*
 * Checks LOAD and SAVE through the static tape paths in Tape, on the running program's console,
 * and checks CVSP5030's conversion of a byte image to text. Text tapes load and save as listing
 * lines. .mzt images are turned into program lines and show the name from their header. Without a
 * tape, LOAD and SAVE give TAPE ERROR and the stored program is kept. Tape files live in a
 * temporary folder that JUnit deletes after each test.
 */
package jp.gr.java_conf.sol.basic.mz700;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import basic.BasicString;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LOAD and SAVE through the tapes set as File > Set Load Tape and Set Save Tape set them, and the
 * P5-030 converter.
 */
public class TapeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() {
		Screen.start();
		// Empties the stored program, which all tests share.
		InterpreterTest.assertPrints("NEW");
	}

	File file(String name, byte[] content) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void loadReadsATextTape() throws Exception {
		// A CRLF line end and a LF line end are both read as line ends.
		Tape.setTape4Load(file("t.txt", "10 PRINT\"T\"\r\n20 PRINT 2\n".getBytes()).getPath());
		// A text tape has no name, so nothing follows LOADING.
		InterpreterTest.assertPrints("LOAD", "LOADING ");
		InterpreterTest.assertPrints("RUN", "T", "2");
	}

	@Test
	public void loadConvertsAnMztImageAndShowsItsName() throws Exception {
		ByteArrayOutputStream mzt = new ByteArrayOutputStream();
		byte[] header = new byte[128];
		header[0] = 2;
		// The name starts at byte 1 and ends with a CR.
		System.arraycopy("DEMO\r".getBytes(), 0, header, 1, 5);
		mzt.write(header);
		// Length, line number, then tokens: PRINT "MZT" and PRINT 3 (a 5-byte constant).
		mzt.write(new byte[] {10, 0, 10, 0, (byte) 0x8F, '"', 'M', 'Z', 'T', '"'});
		// Each record's first two bytes give its whole length, low byte first, and the length
		// counts those two bytes: 2+2+1+6 = 10 here, and 2+2+1+1+5 = 11 below.
		mzt.write(new byte[] {11, 0, 20, 0, (byte) 0x8F, 0x15, (byte) 0x82, 0x40, 0, 0, 0});
		// A length of 0 ends the program.
		mzt.write(new byte[] {0, 0});
		Tape.setTape4Load(file("t.mzt", mzt.toByteArray()).getPath());

		InterpreterTest.assertPrints("LOAD", "LOADING DEMO");
		InterpreterTest.assertPrints("LIST", "10 PRINT\"MZT\"", "20 PRINT3");
		InterpreterTest.assertPrints("RUN", "MZT", "3");
	}

	@Test
	public void loadOfACutOffMztEnds() throws Exception {
		// A header named CUT, then one line and no end record.
		byte[] mzt = new byte[138];
		// 128 header bytes plus this 10-byte record give the 138-byte image.
		byte[] line = {10, 0, 10, 0, (byte) 0x8F, '"', 'C', 'U', 'T', '"'};
		System.arraycopy("CUT\r".getBytes(), 0, mzt, 1, 4);
		System.arraycopy(line, 0, mzt, 128, line.length);
		Tape.setTape4Load(file("c.mzt", mzt).getPath());
		InterpreterTest.assertPrints("LOAD", "LOADING CUT");
		InterpreterTest.assertPrints("LIST", "10 PRINT\"CUT\"");
	}

	@Test
	public void saveWritesTextThatLoadsBack() throws Exception {
		File tape = folder.newFile("s.txt");
		Tape.setTape4Save(tape.getPath());
		InterpreterTest.program("10 PRINT\"S\":GOTO 20", "20 END");
		InterpreterTest.assertPrints("SAVE \"P\"", "WRITING P");
		// SAVE writes the program as its listing lines, and the name after SAVE is shown after
		// WRITING.
		assertEquals(asList("10 PRINT\"S\":GOTO 20", "20 END"), Files.readAllLines(tape.toPath()));

		InterpreterTest.assertPrints("NEW");
		Tape.setTape4Load(tape.getPath());
		InterpreterTest.assertPrints("LOAD", "LOADING ");
		InterpreterTest.assertPrints("RUN", "S");
	}

	@Test
	public void withoutATapeTheProgramIsKept() throws Exception {
		Tape.setTape4Load((String) null);
		Tape.setTape4Save(null);
		InterpreterTest.program("10 END");
		InterpreterTest.assertPrints("LOAD", "TAPE ERROR");
		InterpreterTest.assertPrints("SAVE", "TAPE ERROR");
		InterpreterTest.assertPrints("LIST", "10 END");

		// An .mzt tape that can't be opened gives no stream, as a missing tape does.
		Tape.setTape4Load(new File(folder.getRoot(), "none.mzt").getPath());
		// getTape4Load returns null instead of opening the stream.
		assertNull(Tape.getTape4Load(new BasicString("")));
	}

	@Test
	public void p5030ProgramsConvertToText() throws Exception {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		bin.write(new byte[128]);
		// Each line here starts with two zero bytes and its line number, low byte first, and ends
		// with 0x0D, after a 128-byte header.
		bin.write(new byte[] {0, 0, 10, 0, (byte) 0x85, '"', 'H', (byte) 0x85, '"', 0x0D});
		bin.write(new byte[] {0, 0, 20, 0, (byte) 0x80, ' ', '"', (byte) 0x89, 0x0D});
		bin.write(new byte[] {0, 0, 30, 0, (byte) 0x85, (byte) 0xE0, 0x0D});
		StringWriter text = new StringWriter();
		CVSP5030.convert(new ByteArrayInputStream(bin.toByteArray()), text);
		String eol = System.getProperty("line.separator");
		// A quote doesn't end a REM; a code past the keywords is a character.
		assertEquals("10 PRINT\"H\u0085\"" + eol + "20 REM \"\u0089" + eol + "30 PRINT\u00E0" + eol,
			text.toString());
	}
}
