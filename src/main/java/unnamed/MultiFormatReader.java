/*
 * A one-dimensional barcode reader that hands each row to several format-specific OneDReaders. The
 * constructor picks the readers from the POSSIBLE_FORMATS hint, or uses the full set when that
 * hint is missing or names none of the supported formats. decodeRow offers the row to each reader
 * in that fixed order and returns the first success, and reset is passed on to every reader.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.MultiFormatUPCEANReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.rss.RSS14Reader;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatReader extends OneDReader {

    public final OneDReader[] readers;

  /**
   * The readers are chosen once, here; hints given later to decodeRow only reach the readers
   * already chosen.
   */
  public MultiFormatReader(Map<DecodeHintType,?> hints) {

	    final Collection<BarcodeFormat> formats = hints == null ? null : (Collection<BarcodeFormat>) 
	        hints.get(DecodeHintType.POSSIBLE_FORMATS);
	    // Any value at all under ASSUME_CODE_39_CHECK_DIGIT turns check-digit use on, even
	    // Boolean.FALSE, since only its presence is tested.
	    final boolean useCode39CheckDigit = hints != null && hints.get(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT) != null;
	    Collection<OneDReader> readerList = new ArrayList<OneDReader>();
	
	    if (formats != null) {
	      // The four EAN and UPC formats share one MultiFormatUPCEANReader, which receives the
	      // whole hints map.
	      boolean addOneDReader =
	              formats.contains(BarcodeFormat.EAN_13) ||
	              formats.contains(BarcodeFormat.UPC_A) ||
	              formats.contains(BarcodeFormat.EAN_8) ||
	              formats.contains(BarcodeFormat.UPC_E);
	      if (addOneDReader) {
	        readerList.add(new MultiFormatUPCEANReader(hints));
	      }
	      if (formats.contains(BarcodeFormat.CODE_39)) {
	        readerList.add(new Code39Reader(useCode39CheckDigit));
	      }
	      if (formats.contains(BarcodeFormat.CODE_93)) {
	        readerList.add(new Code93Reader());
	      }
	      if (formats.contains(BarcodeFormat.CODE_128)) {
	        readerList.add(new Code128Reader());
	      }
	      if (formats.contains(BarcodeFormat.ITF)) {
	        readerList.add(new ITFReader());
	      }
	      if (formats.contains(BarcodeFormat.CODABAR)) {
	        readerList.add(new CodaBarReader());
	      }
	      if (formats.contains(BarcodeFormat.RSS_14)) {
	        readerList.add(new RSS14Reader());
	      }
	      if (formats.contains(BarcodeFormat.RSS_EXPANDED)) {
	        readerList.add(new RSSExpandedReader());
	      }
	    }
	    
	    // Reached with no hints, with no format list, or with a list naming none of the formats
	    // above, such as only QR_CODE. All eight readers are then used, and Code39Reader is built
	    // without the check-digit flag.
	    if (readerList.isEmpty()) {
	      readerList.add(new MultiFormatUPCEANReader(hints));
	      readerList.add(new Code39Reader());
	      readerList.add(new CodaBarReader());
	      readerList.add(new Code93Reader());
	      readerList.add(new Code128Reader());
	      readerList.add(new ITFReader());
	      readerList.add(new RSS14Reader());
	      readerList.add(new RSSExpandedReader());
	    }
    this.readers = readerList.toArray(new OneDReader[readerList.size()]);
  }

  /**
   * Tries each reader in turn and returns the first result.
   */
  @Override
  public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType,?> hints) throws NotFoundException {
	    for (OneDReader reader : readers) {
	      try {
	        // Any ReaderException moves on to the next reader, not only NotFoundException; only
	        // when every reader fails is NotFoundException thrown.
	        return reader.decodeRow(rowNumber, row, hints);
	      } catch (ReaderException re) {
	        // continue
	      }
	    }
	    
	    throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public void reset() {
    for (OneDReader reader : readers) {
      reader.reset();
    }
  }
}
