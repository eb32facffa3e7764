/*
 * Runs a list of image header parsers in order and returns the first orientation or image type
 * that is not unknown. Each public entry point wraps its source (a file descriptor rewinder, a
 * stream or a ByteBuffer) in an OrientationReader or TypeReader callback, and firstOrientation or
 * firstType drives the loop over the parsers. Stream sources are marked once and reset after every
 * parser so each parser reads from the same start. Descriptor sources are rewound and reopened for
 * each parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParserChain {
  /**
   * Each parser gets its own buffered stream over the rewinder's descriptor, and that stream is
   * closed before the next parser runs; rewinder.rewindAndGet() is called again in the finally block whether
   * the parser returns or throws.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool arrayPool) throws IOException {
    return firstOrientation(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(new FileInputStream(
              rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
          return parser.getOrientation(is, arrayPool);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
            }
          }
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * A null stream gives UNKNOWN_ORIENTATION without asking any parser. A stream without mark
   * support is wrapped in a RecyclableBufferedInputStream so that the mark and reset below work.
   */
  public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is,
      final ArrayPool arrayPool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, arrayPool);
    }
    // The read limit is 5 * 1024 * 1024 = 5,242,880 bytes. By the InputStream contract, a parser
    // that reads further may leave reset unable to return to the mark.
    is.mark(5 * 1024 * 1024);
    // The parameter was reassigned above, so this final copy is what the anonymous reader
    // captures.
    final InputStream markedIs = is;
    return firstOrientation(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getOrientation(markedIs, arrayPool);
        } finally {
          // The reset runs in finally, so the next parser starts at the mark even if this one
          // returned early. If this parser throws, the exception still propagates and ends the
          // loop in firstOrientation.
          markedIs.reset();
        }
      }
    });
  }

  /**
   * Asks each parser in list order and stops at the first answer other than UNKNOWN_ORIENTATION.
   * For example, with parsers [A, B, C], if A gives unknown and B gives a known value, B's value
   * is returned and C is never called. An empty list, or all parsers answering unknown, gives
   * UNKNOWN_ORIENTATION. An IOException from the reader propagates and skips the remaining
   * parsers.
   */
  public static int firstOrientation(
      List<ImageHeaderParser> parsers, OrientationReader orientationReader) throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final int orientation = orientationReader.getOrientation(parser);
      if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return orientation;
      }
    }

    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  /**
   * Follows the descriptor flow of the orientation version, but parser.getType is called without
   * the pool.
   */
  public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
    return firstType(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(new FileInputStream(
              rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
          return parser.getType(is);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
            }
          }
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * A null stream gives ImageType.UNKNOWN. Otherwise the mark and reset per parser work as in the
   * stream orientation version.
   */
  public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is,
      final ArrayPool byteArrayPool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    is.mark(5 * 1024 * 1024);
    final InputStream markedIs = is;
    return firstType(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(markedIs);
        } finally {
          markedIs.reset();
        }
      }
    });
  }

  /**
   * The same buffer object is passed to every parser, and this code does not reposition it between
   * parsers.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers,
      final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return firstType(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        return parser.getType(byteBuffer);
      }
    });
  }

  /**
   * Returns the first type that is not UNKNOWN, in list order. An empty list gives UNKNOWN.
   * Exceptions end the search.
   */
  public static ImageHeaderParser.ImageType firstType(List<ImageHeaderParser> parsers, TypeReader typeReader)
      throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser currentParser = parsers.get(i);
      final ImageHeaderParser.ImageType type = typeReader.getType(currentParser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * The implementation captures the source and must leave it ready for the next parser before
   * returning.
   */
  public interface OrientationReader {
    int getOrientation(ImageHeaderParser parser) throws IOException;
  }

  public interface TypeReader {
    ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
  }
}
