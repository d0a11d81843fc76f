/*
 * Kinds of plus-panel item: four built-in functions and integrator-defined SELFDEFINE.
 */
package cn.xiaoneng.uiapi;

public enum EPlusFunctionType {
	DEFAULT_EVALUATE, DEFAULT_PICTRUE, DEFAULT_CAMERA, DEFAULT_VIDEO, SELFDEFINE
}
