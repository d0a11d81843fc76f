package cn.xiaoneng.coreapi;

/** Stand-in for the vendor chat core's message body: only the fields the UI sets or reads. */
public class SystemMessageBody {
	public int msgsubtype, score, solvestatus;
	public String solvestatustext, scoreresult, proposal;
	public boolean isonlyone;
}
