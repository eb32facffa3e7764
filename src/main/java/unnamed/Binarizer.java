/*
 * Abstract base for turning a LuminanceSource into black and white bits, either one row at a time
 * or as a whole matrix. Width and height come straight from the shared source, and createBinarizer
 * builds a new instance of the same kind for another source.
 */
package unnamed;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

	public abstract class Binarizer {

	public final LuminanceSource source;

		public Binarizer(LuminanceSource source) {
			this.source = source;
			    }

		public final LuminanceSource getSource() {
			return source;
		    }

		public abstract BitArray getBlackRow(int y, BitArray row);

		public final int getWidth() {
			return source.getWidth();
		    }

		/**
		 * @return The height of the image
		 */
		public final int getHeight() {
			return source.getHeight();
		    }

		public abstract Binarizer createBinarizer(LuminanceSource source);

		/**
		 * Returns the image as a 2D bit matrix.
		 */
		public abstract BitMatrix getBlackMatrix();
}
