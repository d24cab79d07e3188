/*
 * Sets out what a BASIC interpreter needs from its screen and keyboard: printing characters, bytes
 * or strings, line feeds and scrolling, byte streams for input and output, and a link back to the
 * interpreter.
 */
package jp.gr.java_conf.sol.basic;

import basic.CommandInterpreter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * スクリーンへの入出力、キー入力を行うためのクラスにする。
 */
public interface Console {
  public abstract void print(CustomCharacter character);
  public abstract void print(byte[] bytes);
  public abstract void print(String str);
  public abstract void println(String str);
  public abstract void doLF();
  public abstract void doScroll();
  public abstract InputStream getInputStream();
  public abstract OutputStream getOutputStream();
  public abstract void setInterpreter(CommandInterpreter interpreter);
}
