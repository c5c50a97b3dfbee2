package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorsafen.nmp.sdk.subtitle.settings.SubtitleColor;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleEdgeAttribute;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleSettings;

/**
 * This class is used as a "main" TextView, but can contain multiple
 * TextAttributes (at the character level) So it is possible to have different
 * color/bold/italic text in a single TextView
 */
public class SubtitleView extends TextView {

	/**
	 * Attribute runs in display order; their texts are expected to appear in the laid-out text in
	 * that order.
	 */
	List<TextAttribute> mAttrbuteList = new ArrayList<TextAttribute>();

	int mWindowSide = 0;
	int mWindowWidth = 0;
	int mWindowHeight = 0;
	int mWindowColor = SubtitleColor.TRANSPARENT.getValue();

	public SubtitleView(Context context) {
		super(context);
	}

	public void setWindowColor(int color) {
		mWindowColor = color;
	}

	public void setWindowSide(int side) {
		mWindowSide = side;
	}

	public void setWindowSize(int Width, int Height) {
		mWindowWidth = Width;
		mWindowHeight = Height;
	}

	public void addTextAttribute(TextAttribute attr) {
		mAttrbuteList.add(attr);
	}

	public void clearAttributes() {
		mAttrbuteList.clear();
	}
	/**
	 * Basically the same as the TextView ondraw with the addition of drawing of
	 * multiple TextAttributes with different styles.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// first draw the background window
		if (mWindowColor != SubtitleColor.TRANSPARENT.getValue()) {
			Paint paint = super.getPaint();
			Paint.Style oldStyle = paint.getStyle(); // backup old style

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(mWindowColor);

			// The window spreads mWindowSide pixels past the text area on every side. Example:
			// padding 10, side 4, width 200 gives left 6 and right 214.
			int left = super.getCompoundPaddingLeft() - mWindowSide;
			int top = super.getCompoundPaddingTop() - mWindowSide;
			int rigth = super.getCompoundPaddingLeft() + mWindowSide
					+ mWindowWidth;
			int bottom = super.getCompoundPaddingTop() + mWindowSide
					+ mWindowHeight;

			Rect background = new Rect(left, top, rigth, bottom);
			canvas.drawRect(background, paint);

			// The paint is the TextView's own, so its style must be restored before the default
			// text draws.
			paint.setStyle(oldStyle); // restore old style
		}
		// Now draw default text
		super.onDraw(canvas);

		/* the attributed text is only redrawn for uniform edges */
		if (SubtitleSettings.getInstance().getEdge().getAttribute() != SubtitleEdgeAttribute.EDGE_UNIFORM)
			return;

		Layout layout = super.getLayout();
		if ((layout == null) || (mAttrbuteList.isEmpty())){
			return; // nothing to draw
		}

			// get the text paint
		TextPaint paint = super.getPaint();

		Paint.Style oldStyle = paint.getStyle(); // backup old style
		paint.setStyle(Paint.Style.FILL);

		float dx = 0;

		String txt = layout.getText().toString(); // just easy access to the
													// text

		// this is the starting attribute
		TextAttribute curAttr = mAttrbuteList.get(0);
		int curAttrIdx = 0;
		int txtIdx = 0;

		// iterate over each text line
		for (int line = 0; line < layout.getLineCount(); line++) {
			dx = 0;

			// get the current line text
			String lineTxt = txt.substring(layout.getLineStart(line),
					layout.getLineEnd(line));


			// handle the case that a current attribute can be multiple lines
			// later
			// on, or can be a portion of the line's text
			int idx = lineTxt.indexOf(curAttr.text);
			// If the run is not on this line, the whole line is drawn with the current run's
			// style.
			String curTxt = (idx == -1) ? lineTxt : curAttr.text;

			// The part of the run that earlier lines have not drawn.
			String rest = curAttr.text.substring(Math.max(txtIdx, 0));

			// A non-negative result means the line lies inside the current run, so the run
			// continues across lines.
			txtIdx = curAttr.text.indexOf(lineTxt, txtIdx);
			// A line that starts with the rest of the run draws that rest, then the runs after it.
			if ((idx == -1) && (txtIdx == -1) && lineTxt.startsWith(rest)) {
				idx = 0;
				curTxt = rest;
			}
			
			while ((idx != -1) || (txtIdx != -1)) {


				// Apply current attribute style and draw
				paint.setColor(curAttr.color);

				paint.setUnderlineText(curAttr.underline);

				Typeface face = paint.getTypeface();
				paint.setTypeface(Typeface.create(face,
						((curAttr.bold) ? Typeface.BOLD : Typeface.NORMAL)
								| ((curAttr.italic) ? Typeface.ITALIC
										: Typeface.NORMAL)));
				canvas.drawText(curTxt, super.getCompoundPaddingLeft()
						+ layout.getLineLeft(line) + dx, super
						.getCompoundPaddingTop() + layout.getLineBaseline(line),
						paint);
				float width = paint.measureText(curTxt);
				paint.setTypeface(face);

						
				// the common part is done, now calculate the next parameters
				if (txtIdx != -1){ 
					// the attribute spans several lines: txtIdx counts what is drawn of
					// it; move to the next one once its last line is drawn
					txtIdx += lineTxt.length();
					if (txtIdx == curAttr.text.length()){
						
						curAttrIdx++;
						if (curAttrIdx < mAttrbuteList.size()) {
							curAttr = mAttrbuteList.get(curAttrIdx);
							txtIdx = 0;
						} 					
					}
					break;
				}

				curAttrIdx++;
				if (curAttrIdx >= mAttrbuteList.size()) {
					break; // all text was drawn
				}
				// Advances the x offset by the width of the run just drawn, so the next run starts
				// right after it on the same line.
				dx += width;
				curAttr = mAttrbuteList.get(curAttrIdx);
				curTxt = curAttr.text;
				idx = lineTxt.indexOf(curAttr.text, idx);
			}

		}
		paint.setStyle(oldStyle);// restore old style
		// Underline is reset to off instead of restored, since the paint is shared with the normal
		// text drawing.
		paint.setUnderlineText(false); // reset to default
	}

}
