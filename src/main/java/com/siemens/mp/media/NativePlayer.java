/*
 * Plays sound through native methods, either from a file in the device filesystem or from a byte
 * array held in memory. The constructors classify the content by MIME type or file extension and
 * pick a source: a class resource, a Connector stream, or a local file. prefetch reads the source
 * into memory or, for larger data, into a file, and converts MIDI to the internal format when that
 * is supported. start then hands the file name or the bytes to native playback. The listener, the
 * debug stream and the support flags are static, so they are shared by every player and set up in
 * the static initializer.
 */
package com.siemens.mp.media;

import com.siemens.mp.io.File;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public final class NativePlayer implements Player, VolumeControl, TimeBase {
    /**
     * Connector connection for non-resource locators; closed and nulled by prefetch's finally
     * block, stop, deallocate and endOfMedia.
     */
    private InputConnection inputconn = null;
    private InputStream instream = null;
    /**
     * Cleared to null once the data is known to be local (a file: or storage: locator, or a cached
     * file), which sends prefetch and start down the file path.
     */
    private String location = null;
    /**
     * Last path segment of the locator, or a hash-based name for stream input; serves both as the
     * cache file name and as the name passed to native playback.
     */
    private String filename = null;
    /**
     * Bytes filled in by prefetch when the data is held in memory rather than written to a file.
     */
    private byte[] sound_data = null;
    private int type = SOUND_UNKNOWN;
    private int protocol = PROT_UNKNOWN;
    /**
     * setLoopCount stores -1 as 0, so this holds 0 rather than -1 for that case.
     */
    private int loopcount = 1;
    private int volume = 50;
    private int state = UNREALIZED;
    private boolean is_muted = false;

    /**
     * Maps the content type to a sound type and names the data after the stream's hash code with a
     * matching extension, so a MIDI stream with hash 12345 becomes "12345.mid". A null type throws
     * NullPointerException. Protocol stays PROT_UNKNOWN, so prefetch copies instream into memory
     * or a file.
     */
    NativePlayer(InputStream is, String type)
	throws MediaException, IOException {

	instream = is;
	location = null;
	
        if(type.equals(AUDIO_WAVE)) {
	    this.type=SOUND_WAVE;
	    filename=is.hashCode() + ".wav";
        }
	else if(type.equals(AUDIO_MIDI)) {
	    this.type=SOUND_MIDI;
	    filename=is.hashCode() + ".mid";
        }
	else if(type.equals(AUDIO_MMF)) {
	    this.type=SOUND_MMF;
	    filename=is.hashCode() + ".mmf";
	}
        else if(type.equals(AUDIO_TONE)) {
	    this.type=SOUND_TONE;
	    filename=is.hashCode() + ".seq";
	}
	else {
	    throw new MediaException(UnsupportedContent);
	}
    }

    /**
     * The extension decides the type, gated by the support flags from the static initializer. A
     * locator ending in "/tune.mid" gives "tune.mid"; with no slash, lastIndexOf returns -1 and
     * the whole string is used.
     */
    NativePlayer(String locstr)
	throws MediaException, IOException {

	location=locstr;

	filename=locstr.substring(locstr.lastIndexOf('/')+1);

	System.out.println("NativePlayer(" + location + "), filename: " + filename);

	if (filename != null) {
	    if(filename.endsWith(".mid")) {
		if(!supports_midi)
		    throw new MediaException(UnsupportedContent);
		type=SOUND_MIDI;
	    }
	    else if(filename.endsWith(".si3")) {
		if(!supports_si3)
		    throw new MediaException(UnsupportedContent);
		type=SOUND_MIDI_INT;
	    }
	    else if(filename.endsWith(".wav")) {
		if(!supports_wave)
		    throw new MediaException(UnsupportedContent);
		type=SOUND_WAVE;
	    }
	    else if(filename.endsWith(".mmf")) {
		if(!supports_mmf)
		    throw new MediaException(UnsupportedContent);
		type=SOUND_MMF;
	    }
	    else {
		throw new MediaException(UnsupportedContent);
	    }
	}
	    
	// Local locators are played by file name directly, so no stream is opened.
	if (locstr.startsWith("file:") ||
	    locstr.startsWith("storage:")) {

	    trace("playing local file");
	    location=null;
	    protocol=PROT_FILE;
	}
	else {
	    // A locator without a colon is a class resource; the leading slash makes
	    // getResourceAsStream resolve it from the classpath root instead of this class's package.
	    if (locstr.indexOf(':') == -1) {
		protocol=PROT_RESOURCE;
		if(locstr.indexOf('/') != 0)
		    location = '/' + locstr;
	    }
	    else if (locstr.startsWith("http")) {
		protocol=PROT_HTTP;
	    }

	    // Prefers an earlier converted copy, e.g. "tune.mid" is checked as "tune.si3"; a
	    // File.exists result of 1 is taken as present.
	    if(type==SOUND_MIDI && supports_si3) {
		String si3_filename = 
		    filename.substring(0,filename.lastIndexOf('.'))+".si3";

		if(File.exists(si3_filename) == 1) {
		    filename=si3_filename;
		    type=SOUND_MIDI_INT;
		}
	    }

	    if(File.exists(filename) == 1) {
		trace("cached file found");
		location=null;
		protocol=PROT_FILE;
	    }
	}

	// Other schemes that keep PROT_UNKNOWN are still opened through Connector here.
	if(location != null) {
	    trace("File " + filename + " does not exist. Reading from " + location);
	    if (protocol == PROT_RESOURCE) {
		instream=getClass().getResourceAsStream(location);
	    }
	    else {
		inputconn = 
		    (InputConnection)Connector.open(location);
		instream = inputconn.openInputStream();
	    }
	}
    }

    /**
     * Only moves UNREALIZED to REALIZED; no resources are acquired and other states are left
     * unchanged.
     */
    public void realize()
	throws MediaException {

	if(state == CLOSED)
	    throw new IllegalStateException();
	if(state == UNREALIZED)
	    state=REALIZED;
	trace("Player.realize()");
    }

    /**
     * Fetches the whole sound before playback. Small data stays in sound_data; larger data goes to
     * a file named after filename.
     */
    public void prefetch()
 	throws MediaException {
	
	if(state == CLOSED)
	    throw new IllegalStateException();
	int available; // size of the sound file
	byte[] buffer=null; // store the data temporarily
	int s = 0; // chunk size
	OutputStream outstream = null;
	StreamConnection sc=null;

	trace("Player.prefetch()");

	// a realized player can be prefetched
	if(state != REALIZED)
	    realize();

	try {
	    // *.si3 files and cached files are already in the internal
	    // memory and can be played, as can data read before
	    if(protocol == PROT_FILE || sound_data != null) {
		state = PREFETCHED;
		return;
	    }
	    // A stream dropped by an earlier stop, endOfMedia or failed prefetch is reopened from
	    // location.
	    if(instream == null) {
		inputconn = (InputConnection)Connector.open(location);
		instream = inputconn.openInputStream();
	    }

	    // available() may be 0 when the size is unknown. Chunk size examples: 300 gives 300, 5000
	    // gives 1024, and 0 gives 1024.
	    available = instream.available();

	    s = available > 0 ? Math.min(available, INPUT_BUFFER_SIZE) : INPUT_BUFFER_SIZE;

	    trace("filesize: " + available);
	    trace("available system memory: " + Runtime.getRuntime().freeMemory());

	    // Data over MAX_BUFFER_SIZE is written to a file; for example, 300 bytes goes to disk. If
	    // space is short, deleteSoundFiles runs once before a recheck.
	    if(available > MAX_BUFFER_SIZE) {
		// check if the file can be stored locally
		if(File.spaceAvailable() < available)
		    deleteSoundFiles();
		if(available > File.spaceAvailable()) 
		    throw new MediaException("Unable to store sound data");
		trace("store data in filesystem");
		sc = (StreamConnection)Connector.open("file://" + filename);
		outstream = sc.openOutputStream();
		// From here on, the rest of prefetch and start use the file.
		protocol = PROT_FILE;
	    }
	    else {
		trace("store data in bytearray stream");
		outstream = new ByteArrayOutputStream(s);
	    }

	    buffer = new byte[s];
	    // s is reused as the count read, so the loop stops when read returns -1 at end of stream.
	    while((s = instream.read(buffer)) > 0) {
		outstream.write(buffer, 0, s);
		trace(s + " bytes written");
	    }
		
	    if(protocol == PROT_FILE) {
		// The output stream is closed first so the converter sees the complete MIDI file. If
		// conversion fails, the original MIDI file is played.
		if(type == SOUND_MIDI && supports_si3) {
		    outstream.close();
		    String si3_filename = 
			filename.substring(0, filename.lastIndexOf('.')) + ".si3";
		    if(convertMidiFile(filename, si3_filename)) {
			// yes, track can be converted to internal midi format
			type = SOUND_MIDI_INT;
			filename = si3_filename;
		    }
		}
	    }
	    else {
		// The cast holds because PROT_FILE here would have meant the file branch was taken above.
		ByteArrayOutputStream bstream = (ByteArrayOutputStream)outstream;
		OutputStream fstream = null;
		StreamConnection fsc = null;
		// The converted bytes are also saved as .si3 so the locator constructor finds them on a
		// later run.
		if(type == SOUND_MIDI && supports_si3) {
		    trace("Converting MIDI data");
		    sound_data = convertMidiData(bstream.toByteArray());
		    type = SOUND_MIDI_INT;
		    // save stored data also in a file, so it can be reused later
		    protocol = PROT_FILE;
		    try {
			String si3_filename = filename.substring(0, filename.lastIndexOf('.')) + ".si3";
			trace("Writing internal midi data to file");
			fsc = (StreamConnection)Connector.open("file://" + si3_filename);
			fstream = fsc.openOutputStream();
			fstream.write(sound_data);
			// data was stored in internal memory and written to file,
			// so set protocol now to local file protocol
			protocol = PROT_FILE;
			filename = si3_filename;
		    }
		    catch (IOException ex) { 
			trace("Couldn't write internal sound data");
		    }
		    catch (Throwable t) { 
			trace(t.toString()); 
		    }
		    finally {
			trace("closing files");
			try { if(fstream != null) fstream.close(); } catch (IOException ex) { /*ignore*/ }
			try { if(fsc != null) fsc.close(); } catch (IOException ex) { /*ignore*/ }
			fsc = null;
			fstream = null;
		    }
		}
		else {
		    sound_data = bstream.toByteArray();
		}
	    }

	    outstream.close();
	    outstream=null;
	} catch (IOException ex) {
	    // The connection is dropped so a later prefetch reopens the source from location.
	    trace("IOException when reading data");
	    try { if(inputconn != null) inputconn.close(); } catch(IOException ex2) { /*ignore*/ }
	    instream = null;
	    inputconn = null;
	    throw new MediaException("Error reading data");
	} catch (OutOfMemoryError er1) {
	    // store the remaining data now in the filesystem
	    trace("No memory. Storing file");
	    // Recovers from running out of memory by writing the bytes already buffered, then the
	    // chunk still in buffer, then the rest of the stream to a file.
	    OutputStream fstream = null;
	    try {
		ByteArrayOutputStream bstream = (ByteArrayOutputStream)outstream;
		StreamConnection fsc = (StreamConnection)Connector.open("file://" + filename);
		// ByteArrayOutputStream contains all recieved bytes and has to be
		// converted to a byte array for recall
		byte[] stored_data = bstream.toByteArray();

		// Checks space against the bytes still readable from the input stream.
		if(instream.available() > File.spaceAvailable())
		    deleteSoundFiles();
		if(instream.available() > File.spaceAvailable())
		    throw new MediaException("Unable to store sound data");
		fstream = fsc.openOutputStream();
		fstream.write(stored_data);
		// now the last block of the data (data currently stored in buffer)
		fstream.write(buffer, 0, s);
		trace(stored_data.length + s + " written");
		while((s = instream.read(buffer)) > 0) {
		    fstream.write(buffer, 0, s);
		    trace(s + " written");
		}
		fsc.close();
		location = null;
		protocol = PROT_FILE;
	    } catch (IOException ex) {
		trace("Couldn't write file");
		throw new MediaException("Couldn't write to file");
	    } catch (ClassCastException ex) {
		trace("No data to write");
		throw new MediaException("No data");
	    } catch (Throwable t) {
		trace(t.toString());
		throw new MediaException("Unknown error");
	    } finally {
		try {
		    trace("closing files");
		    if(fstream != null) fstream.close(); 
		} catch (IOException ex3) {}
	    }
	} catch (Throwable t) {
	    // Any other failure is reported as a MediaException.
	    trace(t.toString());
	    throw new MediaException("Unknown error");
	} finally {
	    // Runs on success and on failure, so the source stream never outlives prefetch.
	    try { if(sc != null) sc.close(); } catch (IOException ex) { /*ignore*/ }
	    try { if(inputconn != null) inputconn.close(); } catch (IOException ex2) { /*ignore*/ }
	    instream=null; sc=null; inputconn=null;
	}

	// Reached only when no exception propagated.
	state = PREFETCHED;
    }

    /**
     * Prefetches implicitly, then plays the file by name or the bytes from memory. A muted player
     * starts at volume 0.
     */
    public void start()
	throws MediaException {

	if(state == CLOSED)
	    throw new IllegalStateException();
	
	trace("Player.start ()");

	if(state != PREFETCHED)
	    prefetch();

	if(state != PREFETCHED)
	    throw new IllegalStateException();

	boolean started = false;

	int vol = is_muted ? 0 : volume;

	if(protocol == PROT_FILE) {

	    if(filename == null) {
		trace("Nothing to play");
		throw new MediaException("Nothing to play");
	    }

	    trace("playSoundFile(" + filename + ")");
            started = playSoundFile(filename, type, loopcount, vol);
	    if(started) {
		state = STARTED;
		// After playing MIDI with si3 support, later starts use the .si3 name, e.g. "tune.mid"
		// becomes "tune.si3".
		if(type == SOUND_MIDI && supports_si3) {
		    type = SOUND_MIDI_INT;
		    filename = 
			filename.substring(0,filename.lastIndexOf('.'))+".si3";
		}
            }
	}
	else {
	    if(sound_data == null)
		throw new MediaException("No data");
	    // SOUND_TONE throws. SOUND_UNKNOWN matches no case, so started stays false and the check
	    // below throws.
	    switch(type) {
	    case SOUND_MIDI:
	    case SOUND_MIDI_INT:
	    case SOUND_MMF:
	    case SOUND_WAVE:
		trace("Playing data");
		started=playSoundData(sound_data, type, loopcount, vol);
		if(started) state = STARTED;
		break;
	    case SOUND_TONE: 
		throw new MediaException("Not supported");
	    }
        }

	if(!started) {
	    trace("Error playing sound");
	    throw new MediaException("Error trying to play sound");
	}
    }

    /**
     * Called by the listener on END_OF_MEDIA. It drops the input and returns a playing player to
     * PREFETCHED so start can replay it.
     */
    void endOfMedia() {
	trace("End of Media");

        try {
	    if(inputconn != null) inputconn.close();
	} catch(IOException ex) {}
	instream=null; inputconn=null;

	if(state > PREFETCHED)
	    state = PREFETCHED;
    }

    /**
     * Posts STOPPED only if the player was actually playing. stopSound is static and takes no
     * player argument.
     */
    public void stop() { 
	if(state == CLOSED)
	    throw new IllegalStateException();

	try { if(inputconn != null) inputconn.close(); } 
	catch(IOException ex) { }
	instream = null; inputconn = null;

	stopSound();

	if(state == STARTED)
	    addSoundEvent(NativePlayerListener.STOPPED);

	if(state > PREFETCHED)
	    state = PREFETCHED;
    }

    /**
     * Also closes the static debugOut, which turns tracing off for every player, since trace
     * writes only while debugOut is non-null.
     */
    public void deallocate() { 
	if(state == CLOSED)
	    throw new IllegalStateException();

	stop();

	try { if(inputconn != null) inputconn.close(); } 
	catch(IOException ex) { }
	try { if(debugOut != null) debugOut.close(); } 
	catch(IOException ex) { }
	instream = null; inputconn = null; debugOut = null;
	if(state > REALIZED)
	    state = REALIZED;
    }

    /**
     * Repeated calls do nothing; the CLOSED event is posted after the state changes.
     */
    public void close() { 
	if(state == CLOSED)
	    return;
	deallocate();
	state = CLOSED;
	addSoundEvent(NativePlayerListener.CLOSED);
    }

    /**
     * Seeking is not supported, so every valid call throws.
     */
    public long setMediaTime(long now) throws MediaException {
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();
	throw new MediaException();
    }

    public long getMediaTime() { 
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();
	return -1;
    } // not supported

    public int getState() { 
	return state;
    }

    public long getDuration() {
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();
	return -1;
    }

    public String getContentType() {
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();

	String contenttype = null;

	switch(type) {
	case SOUND_WAVE:
	    contenttype=AUDIO_WAVE; break;
	case SOUND_MIDI:
	case SOUND_MIDI_INT:
	    contenttype=AUDIO_MIDI; break;
	case SOUND_MMF:
	    contenttype=AUDIO_MMF;  break;
	case SOUND_TONE:
	    contenttype=AUDIO_TONE; break;
	}
	return contenttype;
    }

    /**
     * 0 is rejected and -1 is stored as 0; any other value, e.g. 3, is kept as given.
     */
    public void setLoopCount(int count) { 

	if(state == STARTED || state == CLOSED)
	    throw new IllegalStateException();

	if(count == 0) {
	    throw new IllegalArgumentException("setLoopCount("+count+")");
	}
	else if(count == -1) {
	    loopcount=0;
	}
	else {
	    loopcount=count;
	}
    }

    /**
     * The listener is static and created lazily, so every player feeds the same registry. Each
     * registration records this player so events name it.
     */
    public void addPlayerListener(PlayerListener pl) {
	if(state == CLOSED)
	    throw new IllegalStateException();

	if(listener == null)
	    listener = new NativePlayerListener();
	listener.addListener(pl, this);
    }
    public void removePlayerListener(PlayerListener pl) {
	if(state == CLOSED)
	    throw new IllegalStateException();
	if(listener != null)
	    listener.removeListener(pl);
    }
    public static NativePlayerListener getPlayerListener() {
	return listener;
    }

    /**
     * The player itself is the only control it exposes.
     */
    public Control[] getControls() {
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();
	return new Control[] { this };
    } 

    public Control getControl(String controlType) {
	if(state == UNREALIZED || state == CLOSED)
	    throw new IllegalStateException();
	// This is a substring match, so both the short name and a fully qualified name return this
	// player.
	if(controlType.indexOf("VolumeControl") >= 0)
	    return this;
	else
	    return null;
    }

    /**
     * The flag is read only by start, so it takes effect on the next start.
     */
    public void setMute(boolean mute) { is_muted=mute; }
    public boolean isMuted() { return is_muted; }

    /**
     * Clamps the level, e.g. 150 becomes 100 and -5 becomes 0. The event fires only on a change,
     * but the native volume is always set.
     */
    public int setLevel(int level) { 
	if(level < 0) level = 0;
	if(level > 100) level = 100;

	if(volume != level)
	    addSoundEvent(NativePlayerListener.VOLUME_CHANGED);

	volume = level;
	setVolume(level);
	return level;
    }

    public int getLevel() { return volume; }

    /******
     * Native methods
     ******/
    private static native void init();
    private native boolean playSoundFile(String filename, 
					 int type, 
					 int loopcount, 
					 int volume)
	throws MediaException ;
    private native boolean playSoundData(byte[] snd_data, 
					 int type, 
					 int loopcount, 
					 int volume)
	throws MediaException;
    private native byte[] convertMidiData(byte[] mid_data) throws MediaException;
    private native boolean convertMidiFile(String mid_filename, String si3_filename);
    private native void deleteSoundFiles();

    /**
     * These are static, so they are not bound to any one player instance.
     */
    public static native void setVolume(int level);
    public static native void stopSound();
    public static native void addSoundEvent(int event_type); 

    /********* Internal fields *********/
    private static final int SOUND_UNKNOWN  = -1;
    private static final int SOUND_WAVE     = 0;
    private static final int SOUND_MIDI     = 1;
    private static final int SOUND_MIDI_INT = 2;
    private static final int SOUND_MMF      = 3;
    private static final int SOUND_TONE     = 4;

    private static final int PROT_UNKNOWN  = -1;
    private static final int PROT_RESOURCE = 0;
    private static final int PROT_FILE     = 1;
    private static final int PROT_HTTP     = 2;

    private static final String AUDIO_MIDI = "audio/x-mid";
    private static final String AUDIO_WAVE = "audio/x-wav";
    private static final String AUDIO_MMF  = "application/x-smaf";
    private static final String AUDIO_TONE = "audio/x-tone-seq";

    private static final String UnsupportedContent = "Unsupported content type";

    private static final int INPUT_BUFFER_SIZE = 1024; // chunk size
    /**
     * Size in bytes above which prefetch stores data in a file instead of memory.
     */
    private static final int MAX_BUFFER_SIZE = 128; 

    private static boolean debug = false;
    private static OutputStream debugOut = null;
    private static NativePlayerListener listener = null;
    private static boolean supports_si3=false;
    private static boolean supports_midi=false;
    private static boolean supports_wave=false;
    private static boolean supports_mmf=false;
    private static boolean supports_tone=false;
    /**
     * Echoes to the console and the log only while debugOut is open.
     */
    private static void trace(String str) {
	try {
	    if (debugOut != null) {
		System.out.println(str);
		str += '\n';
		debugOut.write(str.getBytes());
	    }
	} 
	catch (IOException ex) { /*ignore*/ }
    }


    static {
	// Native setup runs first, then each content type reported by Manager sets a flag that the
	// locator constructor checks.
	init();
	if (debug) {
	    try {
		final StreamConnection sc = 
		    (StreamConnection)Connector.open("file://debug.log");
		debugOut = sc.openOutputStream();
	    } 
	    catch (IOException ex) { /*ignore*/ }
        }
	String contenttypes[]=Manager.getSupportedContentTypes(null);
	for(int i=0;i<contenttypes.length;i++) {
	    String tracestring = "MediaPlayer supports ";
	    if(contenttypes[i].equals(AUDIO_WAVE)) {
		System.out.println(tracestring + AUDIO_WAVE);
		supports_wave=true;
	    }
	    else if((supports_si3) || (contenttypes[i].equals(AUDIO_MIDI))) {
		System.out.println(tracestring + AUDIO_MIDI);
		supports_midi=true;
	    }
	    else if(contenttypes[i].equals(AUDIO_MMF)) {
		System.out.println(tracestring + AUDIO_MMF);
		supports_mmf=true;
	    }
	    else if(contenttypes[i].equals(AUDIO_TONE)) {
		System.out.println(tracestring + AUDIO_TONE);
		supports_tone=true;
	    }
	}
    }

    /**
     * Defaults to the player itself, whose getTime reports 0.
     */
    private TimeBase timeBase = this;

    /**
     * Dummy implementation.
     */
    public void setTimeBase(TimeBase master) throws MediaException {
        // Allowed only in REALIZED and PREFETCHED; the master is stored and returned by
        // getTimeBase.
        if(state == STARTED || state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        timeBase=master;
    }
    public TimeBase getTimeBase() {
        if(state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        return timeBase;
    }
    public long getTime() { return 0; }
}
