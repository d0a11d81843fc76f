package cn.xiaoneng.uiapi;

/**
 * One item of the plus panel.
 */
public class FunctionSettingsBody {

	public int functionIcon;
	public int functionPosition;
	public String functionName;
	public EPlusFunctionType plusFunctionType;
	public Class functionClass;
}
