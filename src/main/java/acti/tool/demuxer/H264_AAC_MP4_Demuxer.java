/*
 * Extracts H.264 video and AAC audio samples from an MP4 file and pushes them as Frame objects to
 * a Transfer. startDemux starts the transfer and a background thread that runs demux, and
 * stopDemux sets a volatile flag that both demux loops and pushFrame check. demux first scans the
 * file for box names to gather codec settings, audio sample sizes and chunk offsets tagged by
 * track, and reorders the chunks by offset. It then reopens the file and walks the sample data
 * from the first chunk. Video samples get a start-code prefix, audio samples an ADTS header, and
 * an END frame follows the last sample.
 */
package acti.tool.demuxer;

import acti.data.struct.Frame;
import acti.tool.listener.OnUploadProgressChangedListener;
import acti.tool.listener.UploadFinishedListener;

import com.zendeza.connection.Transfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class H264_AAC_MP4_Demuxer implements Serializable, UploadFinishedListener {

    private static final long serialVersionUID = 9107072458243854482L;
    private DemuxThread mDemuxThread;
    private String mFileName;
    /**
     * Written by stopDemux on the caller's thread and read by the demux thread, hence volatile;
     * once true, both read loops and the retry loop in pushFrame exit.
     */
    private volatile boolean mIsStop;
    private Transfer mTransfer;
    private ArrayList<Integer> mVideoSampleSizeList;
    /**
     * Sizes from the audio track's stsz table in file order; the second pass consumes them one per
     * audio sample through sampleIndex.
     */
    private ArrayList<Integer> mAudioSampleSizeList;
    /**
     * Chunk offsets of both tracks; the second pass matches them against mOffset in list order,
     * and the list size is the total given in progress reports.
     */
    private ArrayList<Chunk> mChunkList;
    private long mFileSize;
    /**
     * Absolute file position of the byte last read in the second pass; every read there must
     * advance it, or chunk offsets stop matching.
     */
    private long mOffset;
    private OnUploadProgressChangedListener mListener;
    /**
     * Which track's media header box was seen last, so the next stsz, stco or co64 table is
     * assigned to video or audio; reset to None after each chunk offset table.
     */
    private Status mStatus;

    public H264_AAC_MP4_Demuxer(String mFileName, Transfer mTransfer) {
        this.mFileName = mFileName;
        mStatus = Status.None;
        mVideoSampleSizeList = new ArrayList<>();
        mAudioSampleSizeList = new ArrayList<>();
        mChunkList = new ArrayList<>();
        this.mTransfer = mTransfer;
        File mFile = new File(this.mFileName);
        // The file size is taken here, once, and passed with every progress report.
        mFileSize = mFile.length();
    }

    private enum Status {
        None,
        vmhd,
        smhd
    }

    public void setOnUploadProgressChangedListener(OnUploadProgressChangedListener mListener) {
        this.mListener = mListener;
    }

    public void startDemux() {
        // Cleared before the thread starts, so an earlier stop does not end the new run at once.
        mIsStop = false;
        mTransfer.startTransfer();
        mDemuxThread = new DemuxThread();
        mDemuxThread.start();
    }

    public void stopDemux() {
        // The thread is not joined; it sees the flag at its next loop check or pushFrame call.
        mIsStop = true;
        mTransfer.stopTransfer();
    }

    private void demux() {
        DataInputStream dataInput = null;
        byte type;
        // Sampling frequency index and channel configuration from the mp4a entry, written later
        // into every ADTS header.
        int samplingFrequencyIndex = 0;
        int channelConfiguration = 0;
        boolean stopSearch = false;
        byte[] sps;
        byte[] pps;
        try {
            File file = new File(mFileName);
            dataInput = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int width = 0;
            int height = 0;
            sps = null;
            pps = null;
            // Scan the box headers for codec configuration, sample sizes and chunk offsets
            while (!stopSearch && !mIsStop) {
                // Matching goes one byte at a time: each byte is tried as the first letter of a
                // box name, and on a mismatch reset rewinds to just after it so the following
                // bytes are tried too; mark(3) covers the three look-ahead bytes.
                int next = dataInput.read();
                if (next == -1) {
                    break;
                }
                type = (byte) next;
                if (type == 'a') {
                    dataInput.mark(3);
                    if (dataInput.readByte() == 'v' && dataInput.readByte() == 'c') {
                        type = dataInput.readByte();
                        if (type == 'C') {
                            // After avcC come five single-byte fields, the SPS count and the high
                            // byte of the 16-bit SPS length; only the low byte is read as the
                            // length.
                            dataInput.skipBytes(7);
                            int spsLength = dataInput.readByte() & 0xff;
                            sps = new byte[spsLength];
                            dataInput.read(sps, 0, spsLength);
                            // Skips the PPS count and the high byte of the PPS length.
                            dataInput.skipBytes(2);
                            int ppsLength = dataInput.read() & 0xff;
                            pps = new byte[ppsLength];
                            dataInput.read(pps, 0, ppsLength);
                        } else if (type == '1') {
                            // In an avc1 sample entry, 24 bytes of reserved, reference index and
                            // predefined fields come before the 16-bit width and height.
                            dataInput.skip(24);
                            width = dataInput.readUnsignedShort();
                            height = dataInput.readUnsignedShort();
                        } else {
                            dataInput.reset();
                        }
                    } else {
                        dataInput.reset();
                    }
                } else if (type == 'c') {
                    dataInput.mark(3);
                    if (dataInput.readByte() == 'o' && dataInput.readByte() == '6' && dataInput.readByte() == '4') {
                        // Skips version and flags; co64 then holds an entry count and 64-bit
                        // offsets.
                        dataInput.skipBytes(4);
                        int sampleCount = dataInput.readInt();
                        if (mStatus == Status.vmhd) {
                            for (int i = 0; i < sampleCount; i++) {
                                Chunk chunk = new Chunk();
                                chunk.type = 0;
                                chunk.offset = dataInput.readLong();
                                mChunkList.add(chunk);
                            }
                        } else if (mStatus == Status.smhd) {
                            for (int i = 0; i < sampleCount; i++) {
                                Chunk chunk = new Chunk();
                                chunk.type = 1;
                                chunk.offset = dataInput.readLong();
                                mChunkList.add(chunk);
                            }
                        }
                        mStatus = Status.None;
                    } else {
                        dataInput.reset();
                    }
                } else if (type == 'f') {
                    dataInput.mark(3);
                    if (dataInput.readByte() == 'r' && dataInput.readByte() == 'e' && dataInput.readByte() == 'e') {
                        // A free box ends the scan only once some chunk offsets were found, so one
                        // placed before the sample tables is passed over.
                        stopSearch = !mChunkList.isEmpty();
                    } else {
                        dataInput.reset();
                    }
                } else if (type == 'm') {
                    dataInput.mark(3);
                    if (dataInput.readByte() == 'p' && dataInput.readByte() == '4' && dataInput.readByte() == 'a') {
                        // Skips reserved bytes and the data reference index to reach the channel
                        // count, then sample size and reserved fields to reach the integer part of
                        // the 16.16 sample rate.
                        dataInput.skipBytes(16);
                        int channelCount = dataInput.readUnsignedShort();
                        dataInput.skipBytes(6);
                        int samplingFrequency = dataInput.readUnsignedShort();
                        int[] samplingFrequencyList = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                        // 15 is kept when the rate is not in the table; for example 44100 sits at
                        // position 4, so the index becomes 4.
                        samplingFrequencyIndex = 15;
                        for (int i = 0; i < samplingFrequencyList.length; i++) {
                            if (samplingFrequencyList[i] == samplingFrequency) {
                                samplingFrequencyIndex = i;
                                break;
                            }
                        }
                        // A count's position in this table is the channel configuration: 2
                        // channels gives 2, 8 channels gives 7, and unlisted counts give 0.
                        int[] channelConfigurationList = {0, 1, 2, 3, 4, 5, 6, 8};
                        channelConfiguration = 0;
                        for (int i = 0; i < channelConfigurationList.length; i++) {
                            if (channelCount == channelConfigurationList[i]) {
                                channelConfiguration = i;
                                break;
                            }
                        }
                    } else {
                        dataInput.reset();
                    }
                } else if (type == 's') {
                    dataInput.mark(3);
                    byte second = dataInput.readByte();
                    byte third = dataInput.readByte();
                    if (second == 'm' && third == 'h' && dataInput.readByte() == 'd') {
                        mStatus = Status.smhd;
                    } else if (second == 't' && third == 's' && dataInput.readByte() == 'z') {
                        // Sizes are kept only for audio; video sample lengths come from the 4-byte
                        // prefix before each sample.
                        if (mStatus == Status.smhd) {
                            // Skips version, flags and the fixed sample size field to reach the
                            // entry count.
                            dataInput.skipBytes(8);
                            int sampleCount = dataInput.readInt();
                            for (int i = 0; i < sampleCount; i++) {
                                int sampleSize = dataInput.readInt();
                                mAudioSampleSizeList.add(sampleSize);
                            }
                        }
                    } else if (second == 't' && third == 'c' && dataInput.readByte() == 'o') {
                        dataInput.skipBytes(4);
                        int sampleCount = dataInput.readInt();
                        if (mStatus == Status.vmhd) {
                            for (int i = 0; i < sampleCount; i++) {
                                Chunk chunk = new Chunk();
                                chunk.type = 0;
                                chunk.offset = dataInput.readInt();
                                mChunkList.add(chunk);
                            }
                        } else if (mStatus == Status.smhd) {
                            for (int i = 0; i < sampleCount; i++) {
                                Chunk chunk = new Chunk();
                                chunk.type = 1;
                                chunk.offset = dataInput.readInt();
                                mChunkList.add(chunk);
                            }
                        }
                        mStatus = Status.None;
                    } else {
                        dataInput.reset();
                    }
                } else if (type == 'v') {
                    dataInput.mark(3);
                    if (dataInput.readByte() == 'm' && dataInput.readByte() == 'h' && dataInput.readByte() == 'd') {
                        mStatus = Status.vmhd;
                    } else {
                        dataInput.reset();
                    }
                }
            }
            // The second pass needs offsets in ascending order, since it moves through the list
            // only when mOffset equals the next entry.
            sortChunkList(mChunkList, 0, mChunkList.size() - 1);
            // Annex B start code, written in place of each 4-byte video sample length prefix.
            byte[] startingSequence = {0, 0, 0, 1};
            // Width times height is the buffer size of every video frame and the upper limit on a
            // video sample length.
            int maxSize = width * height;
            if (sps != null && pps != null) {
                Frame spsFrame = new Frame();

                spsFrame.type = Frame.VIDEO_H264;
                spsFrame.data = new byte[maxSize];
                System.arraycopy(startingSequence, 0, spsFrame.data, 0, startingSequence.length);
                System.arraycopy(sps, 0, spsFrame.data, startingSequence.length, sps.length);
                spsFrame.length = startingSequence.length + sps.length;
                spsFrame.index = 0;
                pushFrame(spsFrame);

                Frame ppsFrame = new Frame();
                ppsFrame.data = new byte[maxSize];
                ppsFrame.type = Frame.VIDEO_H264;
                System.arraycopy(startingSequence, 0, ppsFrame.data, 0, startingSequence.length);
                System.arraycopy(pps, 0, ppsFrame.data, startingSequence.length, pps.length);
                ppsFrame.length = startingSequence.length + pps.length;
                ppsFrame.index = 0;
                pushFrame(ppsFrame);
            }
            dataInput.close();
            // Reopened to read from the start again, since the scan left the first stream at an
            // arbitrary position.
            dataInput = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            int index = 0;
            dataInput.skip(mChunkList.get(index).offset);
            // One less than the first chunk offset, because mOffset is advanced as each byte is
            // read; after the first read it equals that offset.
            mOffset = mChunkList.get(index).offset - 1;
            type = -1;
            int sampleIndex = 0;
            while (true) {
                // Each iteration reads the first byte of a sample: for video it is the high byte
                // of the length prefix, for audio the first data byte.
                int bufferSize = dataInput.read();
                if (bufferSize == -1 || mIsStop) {
                    break;
                } else {
                    mOffset++;
                }
                // The type of the current chunk applies until the next chunk offset is reached
                if (index < mChunkList.size() && mOffset == mChunkList.get(index).offset) {
                    type = mChunkList.get(index).type;
                    index++;
                }
                if (type == 0) {
                    // Example: prefix bytes 00 00 01 2C give 300, so the frame is 304 bytes, the
                    // start code plus 300 data bytes.
                    int length = readInt(dataInput, bufferSize) + startingSequence.length;
                    if (length < startingSequence.length || length > maxSize) {
                        throw new IOException("Invalid video sample length: " + length);
                    }
                    Frame frame = new Frame();
                    frame.data = new byte[maxSize];
                    frame.type = Frame.VIDEO_H264;
                    frame.length = length;
                    // index was already advanced past the current chunk, so index - 1 is that
                    // chunk's position in the list.
                    frame.index = index - 1;
                    System.arraycopy(startingSequence, 0, frame.data, 0, startingSequence.length);
                    // Reads in pieces of at most 1024 bytes, looping because read may return fewer
                    // bytes than asked; each piece also advances mOffset.
                    for (int bytesRead = startingSequence.length; bytesRead < length; ) {
                        int read;
                        int remaining = length - bytesRead;
                        if (1024 < remaining) {
                            read = dataInput.read(frame.data, bytesRead, 1024);
                        } else {
                            read = dataInput.read(frame.data, bytesRead, remaining);
                        }
                        if (read < 0) {
                            throw new EOFException();
                        }
                        bytesRead += read;
                        mOffset += read;
                    }
                    pushFrame(frame);
                } else if (type == 1 && sampleIndex < mAudioSampleSizeList.size()) {
                    Frame frame = new Frame();
                    frame.data = new byte[16383];
                    frame.type = Frame.AUDIO_AAC;
                    frame.index = index - 1;
                    // The 7-byte ADTS header counts in the frame length, so a 371-byte sample
                    // gives 378.
                    int length = mAudioSampleSizeList.get(sampleIndex) + 7;
                    if (length < 7 || length > frame.data.length) {
                        throw new IOException("Invalid audio sample length: " + length);
                    }
                    sampleIndex++;
                    frame.length = length;
                    addADTStoPacket(frame.data, length, samplingFrequencyIndex, channelConfiguration);
                    // The byte already read by the outer loop is the sample's first byte and goes
                    // right after the header, so copying resumes at index 8.
                    frame.data[7] = (byte)bufferSize;
                    for (int bytesRead = 8; bytesRead < length; ) {
                        int read;
                        int remaining = length - bytesRead;
                        if (1024 < remaining) {
                            read = dataInput.read(frame.data, bytesRead, 1024);
                        } else {
                            read = dataInput.read(frame.data, bytesRead, remaining);
                        }
                        if (read < 0) {
                            throw new EOFException();
                        }
                        bytesRead += read;
                        mOffset += read;
                    }
                    pushFrame(frame);
                }
            }
            Frame frame = new Frame();
            frame.type = Frame.END;
            // The END frame carries the chunk count as its index.
            frame.index = mChunkList.size();
            pushFrame(frame);
            dataInput.close();
        } catch (Exception exception) {
            System.out.println("error");
            // No end frame follows a failed read: the upload ends as a stop does.
            stopDemux();
        } finally {
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Writes a 7-byte ADTS header without CRC at the start of packet, with profile 2 (AAC LC)
     * stored as 1; packetLength must include the header. Example: index 4, configuration 2 and
     * length 378 give FF F1 50 80 2F 5F FC.
     */
    private void addADTStoPacket(byte[] packet, int packetLength, int samplingFrequency, int channelConfiguration) {
        int profile = 2;
        byte[] header = new byte[7];
        header[0] = (byte)0xFF;
        header[1] = (byte)0xF1;
        header[2] = (byte)((((profile - 1) << 6) + (samplingFrequency << 2) + (channelConfiguration >> 2)));
        // The 13-bit frame length is spread over bytes 3 to 5: its top 2 bits here, the middle 8
        // bits next, and the low 3 bits beside the fill bits after.
        header[3] = (byte)(((channelConfiguration&3) << 6) + (packetLength >> 11));
        header[4] = (byte)((packetLength & 0x7FF) >> 3);
        header[5] = (byte)(((packetLength & 7) << 5) + 0x1F);
        header[6] = (byte)0xFC;
        System.arraycopy(header, 0, packet, 0, header.length);
    }

    /**
     * Retries the same frame while push returns 1, yielding between tries; any other status, or a
     * stop, ends the attempt, so after a stop the frame is not sent.
     */
    private void pushFrame(Frame frame) {
        while (!mIsStop) {
            int status = mTransfer.push(frame, true);
            if (status != 1) {
                break;
            }
            Thread.yield();
        }
    }

    /**
     * Joins the byte the caller already read with three more bytes into a big-endian int and
     * advances mOffset by 3; the caller counted the first byte.
     */
    private int readInt(DataInputStream dataInput, int buffer) throws IOException {
        int length = 0;
        length = length | (buffer << 24);
        length = length | (dataInput.read() << 16);
        length = length | (dataInput.read() << 8);
        length = length | dataInput.read();
        mOffset += 3;
        return length;
    }

    /**
     * Reorders chunks by offset in quicksort style: the middle entry is the pivot and is moved to
     * high, entries at or below it are gathered at the front from low, and the ranges around
     * storeIndex are then processed recursively.
     */
    private void sortChunkList(ArrayList<Chunk> list, int low, int high) {
        if (high <= low) {
            return;
        }
        int middle = (low + high) / 2;
        long pivot = list.get(middle).offset;
        chunkSwap(list, middle, high);
        int i = low;
        int storeIndex = i;
        for (; i < high; i++) {
            if (list.get(i).offset <= pivot) {
                chunkSwap(list, i, storeIndex);
                storeIndex++;
            }
        }
        sortChunkList(list, storeIndex, high);
        sortChunkList(list, low, storeIndex - 1);
        sortChunkList(list, storeIndex + 1, high);
    }

    private void chunkSwap(ArrayList<Chunk> list, int to, int from) {
        Chunk temp = list.get(to);
        list.set(to, list.get(from));
        list.set(from, temp);
    }

    /************************ UploadFinishedListener *************************/

    @Override
    public void onUploadFinished(int index) {
        // Reads the listener once so the null check and the call use the same reference even if it
        // is replaced meanwhile.
        OnUploadProgressChangedListener listener = mListener;
        if (listener != null) {
            // Reports the index given by the transfer together with the total chunk count and the
            // file size.
            listener.OnUploadProgressChanged(index, mChunkList.size(), mFileSize);
        }
    }

    /**
     * Runs demux off the caller's thread; startDemux creates a new one on every call.
     */
    private class DemuxThread extends Thread {

        @Override
        public void run() {
            demux();
        }
    }

    /**
     * type is 0 for video and 1 for audio; offset is an absolute file position.
     */
    private class Chunk {
        public long offset;
        public byte type;
    }
}
