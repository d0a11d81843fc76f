/*
 * TextView for text with bracketed items: setText adds a blank line before and after each line
 * holding both "[" and "]", and onDraw draws a thin gray divider across blank lines that sit
 * between two such lines. onDraw finds divider positions by looking for the blank lines that
 * setText inserts.
 */
package cn.xiaoneng.uiview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotTextView extends TextView {

	private Paint paint = null;
	@SuppressLint("NewApi")
	public RobotTextView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		paint = new Paint();
	}

	public RobotTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
	}

	public RobotTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	public RobotTextView(Context context) {
		super(context);
		paint = new Paint();
	}

	/**
	 * Count the "\n\n"-separated pieces before the first "[" and after the last "]" of the latest
	 * qualifying text; each keeps its old value when its part has no blank line.
	 */
	int num1 = 0;
	int num2 = 0;
	@Override
	public void setText(CharSequence text, BufferType type) {
		
		// Only a SpannableStringBuilder containing a newline, "[" and "]" is changed, and it is
		// changed in place, so the caller's builder gets the inserted newlines too.
		if((text instanceof SpannableStringBuilder &&
			(text.toString().indexOf("\n") >=0 && text.toString().indexOf("[") >=0 && text.toString().indexOf("]") >=0))){
			
			int index = 0;
			
			SpannableStringBuilder spb = (SpannableStringBuilder)text;
			String[] textGroup = text.toString().split("\n");
			String content = text.toString();
			String fore = content.substring(0, content.indexOf("["));
			String behind = content.substring(content.lastIndexOf("]"));
			if(fore.indexOf("\n\n") >=0){
				num1 = fore.split("\n\n").length;
			}
			if(behind.indexOf("\n\n") >=0){
				num2 = behind.split("\n\n").length;
			}
			
			// add an extra line break before and after every line holding a bracketed item
			for(int i=1 ; i<textGroup.length ; i++){
				// index points at the newline ending line i-1: for "a\n[b]\nc" it is 1, a newline
				// goes in there and index jumps to 3, the start of "[b]"; then index 6 gets
				// another, giving "a\n\n[b]\n\nc".
				index += textGroup[i-1].length();
				if((textGroup[i].contains("[") && textGroup[i].contains("]")) || (textGroup[i-1].contains("[") && textGroup[i-1].contains("]"))){
					spb.insert(index, "\n");
					index += 2;
				}else{
					index++;
				}
			}
			super.setText(spb, type);
		}else{
			super.setText(text, type);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			
			Layout layout = getLayout();
			String text = getText().toString();
			int realLineNum = getLineCount();
			int width = getWidth();
			int height = getHeight();
			// Average line height; with no lines or no layout the exception is caught and only the
			// normal text is drawn.
			int singleLineTextHeight = height/realLineNum;
			
			String[]textGroup=text.split("\n\n");
			
			// draw a divider on empty lines that precede a bracketed line
			for(int i=0;i<realLineNum;i++){
				int start1 = layout.getLineStart(i);
				int end1 =  layout.getLineEnd(i);
				String tempText = text.substring(start1, end1);
				
				if("\n".equals(tempText)){
					
					int start = layout.getLineStart(i + 1);
					int end =  layout.getLineEnd(i + 1);
					String result = text.substring(start, end);
					// A blank first line has no line above it to match.
					if(i > 0 && result.contains("[") && result.contains("]")){
						
						start = layout.getLineStart(i - 1);
						end =  layout.getLineEnd(i - 1);
						result = text.substring(start, end);
						// The trimmed line above the blank one must lie inside a bracketed group,
						// so "[x]\n\n[y]" gets a divider while "a\n\n[y]" does not; one divider is
						// drawn per matching group.
						for(int j=0;j<textGroup.length;j++){
							if(textGroup[j].contains(result.trim()) && textGroup[j].contains("[") && textGroup[j].contains("]")){
								// getLineBounds returns the blank line's baseline; the divider
								// sits a third of the average line height above it.
								int locationY =  getLineBounds(i,null) - singleLineTextHeight/3;
								drawDivideLine(canvas, 0, locationY, width, locationY);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drawn after the dividers so the text paints over them.
		super.onDraw(canvas);
	}
	
	private void drawDivideLine(final Canvas canvas, int startX, int startY,int endX, int endY) {
		paint.setColor(Color.rgb(205, 210, 222));
		paint.setStrokeWidth(1f);
		canvas.drawLine(startX, startY, endX, endY, paint);
	}
}
