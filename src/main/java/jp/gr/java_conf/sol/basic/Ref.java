/*
 * A changeable box for one object reference, which starts out null when no object is given.
 */
package jp.gr.java_conf.sol.basic;

public class Ref {
  private Object obj;

  public Ref() {
    this(null);
  }

  public Ref(Object object) {
    setObject(object);
  }

  public Object getObject() {
    return obj;
  }

  public void setObject(Object object) {
    obj = object;
  }
}
