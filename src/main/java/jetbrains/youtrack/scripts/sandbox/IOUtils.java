/*
 * Copies a whole stream into memory, up to the size cap that the current scripting context sets,
 * and returns a rereadable in-memory copy. The source stream is closed whether the copy succeeds
 * or fails.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.spring.runtime.ServiceLocator;

import org.apache.commons.io.input.BoundedInputStream;

public class IOUtils {
  public static InputStream bufferStream(InputStream is) throws IOException {
    try {
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The cap and its error text both come from the scripting context that the holder bean
      // returns for the current call.
      final AbstractScriptingContext scriptingContext = ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get();
      final long maxStreamSize = scriptingContext.getMaxNetworkBufferSize();
      org.apache.commons.io.IOUtils.copy(new BoundedInputStream(is, maxStreamSize), stream);
      // The bounded copy stops silently at the cap, so one more read tells a complete stream from
      // a cut one. With a cap of 10, a 10-byte source reads -1 here and passes, while an 11-byte
      // source yields its last byte and fails.
      if (is.read() != -1) {
        throw new IOException(scriptingContext.getNetworkBufferExceededMessage());
      }
      return new ByteArrayInputStream(stream.toByteArray());
    } finally {
      is.close();
    }
  }
}
