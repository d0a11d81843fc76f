/*
 * Declares a public class with no fields or methods.
 */
package cn.xiaoneng.video;

public class XNVideoConfig {
}
