/*
 * Frames commands to a PIP unit over a Bluetooth stream and decodes its replies byte by byte.
 * sendCommand wraps a command id and escaped payload between start and end markers. receiveBytes
 * reverses the escaping, gathers one frame in rxBuffer, and on the end marker switches on the
 * first byte to update version, battery, DAC, name, link or streaming state. Streaming samples
 * feed the saturation checker, which can lower the DAC level, and the trend analyzer, whose
 * outputs listeners read. Listener callbacks are posted to a Handler on the main looper, and
 * protocolState moves 1 (idle) → 4 (start sent) → 3 (streaming) → 2 (stop sent) → 1 as
 * startStreaming, stopStreaming and the unit's acknowledgements arrive.
 */
package com.galmelor.pipsdk.PIP;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmelor.pipsdk.bluetooth.StreamCommunicator;
import com.galmelor.pipsdk.bluetooth.StreamSender;

import java.util.ArrayList;

/**
 * As a Runnable, its run loop polls the battery level; received bytes arrive separately through
 * receiveBytes.
 */
final class PipProtocolStream extends StreamCommunicator implements Runnable
{
    // upper limit of the DAC level
    private final short maxDacLevel = 120;

    // protocol state
    private byte protocolState = 1; // idle
    /**
     * Only changes when a command 10 reply with status 5 promotes pendingDacLevel, so it reflects
     * what the unit accepted; it feeds both the saturation threshold and the conductance estimate.
     */
    private short dacLevel = maxDacLevel;
    /**
     * Saturation is reported only when this many consecutive samples are all at or above the
     * threshold.
     */
    private final int sampleWindowLength = 10;
    private final int maxPayloadLength = 100;
    /**
     * Room for the start marker, command id and end marker plus maxPayloadLength payload bytes;
     * reused by every sendCommand call.
     */
    private byte[] frameBuffer = new byte[maxPayloadLength + 3];
    /**
     * Shared by setPingEnabled and setDacLevel, which are both synchronized on this object, so one
     * cannot overwrite the byte while the other is sending it.
     */
    private byte[] singleByteBuffer = new byte[1];
    /**
     * The level sent in the latest command 10; copied into dacLevel only when the unit
     * acknowledges it.
     */
    private short pendingDacLevel = maxDacLevel;
    /**
     * Keeps the NUL-terminated name from setName so the command 8 acknowledgement can pass it to
     * pip.initialize.
     */
    private String pendingName = null;
    private String pendingPin = null;
    /**
     * Set by setName or requestName; replies 8 and 21 update it only if it is non-null by the time
     * they arrive.
     */
    private Pip pip = null;

    // PIP communications protocol interface
    private final int rxCapacity = 32;
    /**
     * Holds the current frame after unescaping, one char per byte: index 0 is the command id and
     * index 1 is usually a status that the code treats as accepted when it equals 5.
     */
    private StringBuffer rxBuffer = new StringBuffer(rxCapacity);
    /**
     * Two single-sample slots used alternately, selected by sampleIndex.
     */
    private int[][] analyzerSamples = new int[2][1]; // 2 rounds
    private int    sampleIndex = 0;
    /**
     * Kept as a field so an escape marker at the end of one receiveBytes buffer still applies to
     * the first byte of the next buffer.
     */
    private boolean escaped = false;

    public PipTrendAnalyzer analyzer = null;

    // PIP interface controller
    private PipControlListener controlListener = null;
    private PipAnalyzerListener analyzerListener = null;
    private int     pipId = 0;
    private int     versionMajor = 0;
    private int     versionMinor = 0;
    private int     versionBuild = 0;
    /**
     * Starting value used for the saturation threshold and conductance estimate until the first
     * command 16 reply replaces it.
     */
    private int     batteryLevel = 3400;
    private int     linkStatus = 0;
    /**
     * Code from the latest command 15 reply; dispatchEvent sends it as the status only with
     * ON_BATTERY_EVENT.
     */
    private int     batteryEvent = 0;

    // PIP saturation checker
    PipSaturationChecker saturationChecker =
        new PipSaturationChecker(sampleWindowLength);

    // sampling rate
    private int        sampleCount;
    /**
     * Time of the latest rate check, taken every 31st streamed sample.
     */
    private long       timestamp;
    private long       previousTimestamp; // to calculate ODR
    /**
     * Derived from each streamed sample, battery level and DAC level; written into the
     * SKIN_CONDUCTANCE analyzer output.
     */
    private double     currentEstimate;

    /**
     * An event's ordinal travels through the message Bundle and is turned back into the constant
     * with values(), so sender and handler share this ordering.
     */
    private enum ControlEvent
    {
        ON_BATTERY_EVENT, ON_BATTERY_LEVEL, ON_VERSION, ON_SET_PIN, ON_SET_NAME,
        ON_LINK_STATUS, ON_PING, ON_GET_NAME, ON_ANALYZER_OUTPUT;

    }

    /**
     * Created on the main looper, so handleMessage runs on the main thread whichever thread
     * receives the bytes.
     */
    private Handler eventHandler;

    public PipProtocolStream(int newPipId)
    {
        super(true);

        pipId = newPipId;
        analyzer = new PipTrendAnalyzer();
        // Seeds the threshold from the starting DAC and battery levels so saturation checks work
        // before any battery reply.
        saturationChecker.setSaturationLevel(dacLevel, batteryLevel);
        eventHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public final void handleMessage(Message inputMessage)
            {
                Bundle b = inputMessage.getData();
                // status is the unit's code for a battery event, else 0. Listeners must stay non-null
                // until messages already posted have been handled.
                ControlEvent control = ControlEvent.values()[b.getInt("control")];
                // Always 0 except for ON_BATTERY_EVENT, as set in dispatchEvent.
                int status = b.getInt("status");
                int pipID = b.getInt("pipID");
                switch (control) {
                case ON_BATTERY_EVENT:
                    controlListener.onPipBatteryEvent(status, pipID);
                    break;
                case ON_BATTERY_LEVEL:
                    controlListener.onPipBatteryLevel(status, pipID);
                    break;
                case ON_VERSION:
                    controlListener.onPipVersion(status, pipID);
                    break;
                case ON_SET_PIN:
                    controlListener.onPipSetPin(status, pipID);
                    break;
                case ON_SET_NAME:
                    controlListener.onPipSetName(status, pipID);
                    break;
                case ON_LINK_STATUS:
                    controlListener.onPipLinkStatus(status, pipID);
                    break;
                case ON_PING:
                    controlListener.onPipPing(status, pipID);
                    break;
                case ON_GET_NAME:
                    controlListener.onPipGetName(status, pipID);
                    break;
                case ON_ANALYZER_OUTPUT:
                    // Argument order here is (pipID, status), the reverse of the control
                    // callbacks; status is always 0 for this event.
                    analyzerListener.onAnalyzerOutputEvent(pipID, status);
                    break;
                default:
                    break;
                }
            }
        };
    }

    /*
     * threaded loop function
     */

    public final void run()
    {
        // poll the battery level while connected
        while (isChannelConnected())
        {
            // Command 16 asks for the battery level; the reply is decoded in receiveBytes case 16
            // and also refreshes the saturation threshold.
            sendCommand(16, null);
            try {
                // Ten-second polling interval between battery requests.
                Thread.sleep(10000);
            } catch (Exception e) {
                // Any exception during the sleep, including an interrupt, closes the communicator.
                closeCommunicator();
            }
        }
    }

    /**
     * id carries pipId. The status field is the battery event's code, else 0.
     */
    private void dispatchEvent(ControlEvent aEvent, int id)
    {
        Message msg;
        Bundle data = new Bundle();
        data.putInt("control", aEvent.ordinal());
        data.putInt("status", aEvent == ControlEvent.ON_BATTERY_EVENT ? batteryEvent : 0);
        data.putInt("pipID", id);
        // obtainMessage takes a Message from the pool already targeted at eventHandler.
        msg = eventHandler.obtainMessage();
        msg.setData(data);
        eventHandler.sendMessage(msg);
    }

    protected final void setControlListener(PipControlListener newListener)
    {
        controlListener = newListener;
    }

    protected final void setAnalyzerListener(PipAnalyzerListener newListener)
    {
        analyzerListener = newListener;
    }

    /*
     * Communications protocol
     */

    private synchronized void sendCommand(int commandId, byte[] payload)
    {
        // Frame layout: 0x01, command id, payload with escapes, 0x02; index ends as the number of
        // bytes to send.
        int    index = 0;

        frameBuffer[index++] = 0x01;
        // The id is not escaped; the ids used here (6 to 23) never equal the three marker values.
        frameBuffer[index++] = (byte)commandId;

        if (payload != null) {
            // Payloads longer than maxPayloadLength bytes are cut without notice.
            for (int i = 0; i < payload.length && i < maxPayloadLength; i++)
            {
                // Bytes equal to a marker are sent as 0x03 followed by the byte XOR 0xFF; for
                // example 0x01 goes out as 0x03 0xFE, and receiveBytes XORs it back.
                if (payload[i] == 0x01 || payload[i] == 0x02 || payload[i] == 0x03)
                {
                    frameBuffer[index++] = 0x03;
                    frameBuffer[index++] = (byte)(payload[i] ^ 0xFF);
                } else {
                    frameBuffer[index++] = payload[i];
                }
            }
        }

        // End marker; the receiver decodes the frame when it sees this byte.
        frameBuffer[index++] = 0x02;
        ((StreamSender)sender).sendByteArray(frameBuffer, index);
    }

    // Bluetooth receiver function
    @Override
    protected final void receiveBytes(byte[] buffer, int length)
    {
        // scan for framed messages
        char nextByte;

        // Converting a byte to char sign-extends, so bytes 0x80 to 0xFF land in rxBuffer as chars
        // 0xFF80 to 0xFFFF; the (short) casts below turn them back into -128 to -1.
        for (int index = 0; index < length; index++)
        {
            // grab next byte
            nextByte = (char)buffer[index];

            // unescape the byte following an escape marker
            if (escaped) {
                // Escaped bytes skip the marker switch, so a decoded 0x01, 0x02 or 0x03 is kept as
                // data; for example 0xFE after 0x03 becomes 0x01.
                rxBuffer.append((char)(byte)(((byte)nextByte) ^ 0xFF));
                escaped = false;
                continue;
            }

            switch (nextByte)
            {
                // Any partial frame before this marker is discarded; the buffer is only cleared
                // here, not at the end marker.
                case 0x01:
                    // Start of frame (SOF), truncate and accumulate
                    rxBuffer.delete(0, rxBuffer.length());
                    break;

                // Any exception while decoding, such as charAt on an empty frame or a non-digit in
                // a version reply, is caught below and the frame is dropped without an event.
                case 0x02:
                    // End of frame (EOF), decode and truncate
                    // switch on command id
                    try {
                        int major;
                        int minor;
                        int build;
                        long delta;
                        int lowByte, highByte;
                        short lowerDacLevel;

                        switch (rxBuffer.charAt(0))
                        {
                        // Version reply: 11 chars with two ASCII digits each at 2-3, 5-6 and 8-9;
                        // for example '0','1' at 2 and 3 gives major 1.
                        case 6:
                            if (rxBuffer.length() == 11)
                            {
                                major = Integer.parseInt
                                    ("" + rxBuffer.charAt(2)) * 10 +
                                        Integer.parseInt(
                                            "" + rxBuffer.charAt(3));
                                minor = Integer.parseInt
                                    ("" + rxBuffer.charAt(5)) * 10 +
                                        Integer.parseInt(
                                            "" + rxBuffer.charAt(6));
                                build = Integer.parseInt("" + rxBuffer.charAt(8)) *
                                    10 + Integer.parseInt("" + rxBuffer.charAt(9));

                                versionMajor = major;
                                versionMinor = minor;
                                versionBuild = build;

                                handleResponse(6);
                            } else {
                                // A reply of another length still fires ON_VERSION, with the
                                // previously stored version numbers.
                                handleResponse(6);
                            }
                            break;

                        case 7:
                            if (rxBuffer.length() == 2) {
                                // ON_SET_PIN fires whatever the reply length or status.
                                handleResponse(7);
                            } else {
                                handleResponse(7);
                            }
                            break;

                        case 8:
                            if (rxBuffer.length() == 2) {
                                // 5 is treated as acceptance of the name.
                                int acknowledged = rxBuffer.charAt(1);
                                if (acknowledged == 5) {
                                    // name accepted by PIP
                                    if (pip != null) {
                                        // info.name is pendingName, which still ends with the NUL
                                        // added in setName.
                                        PipInfo info = new PipInfo();
                                        info.btAddress = pip.getBTAddress();
                                        info.name = pendingName;
                                        info.pipID = pip.getPipID();
                                        pip.initialize(info);
                                    }
                                }
                                handleResponse(8);
                            } else {
                                handleResponse(8);
                            }
                            break;

                        // DAC reply raises no listener event; only an accepted reply changes
                        // dacLevel.
                        case 10:
                            if (rxBuffer.length() == 2) {
                                if (rxBuffer.charAt(1) == 5) {
                                    // PIP accepted the change
                                    dacLevel = pendingDacLevel;
                                    // Clamps dacLevel to 0..maxDacLevel and recomputes the
                                    // threshold for the new level.
                                    updateSaturation();
                                }
                            }
                            break;

                        case 12:
                            // Only honoured after startStreaming set state 4; a reply of another
                            // length leaves the state at 4.
                            if (protocolState == 4)
                            {
                                if (rxBuffer.length() == 2) {
                                    if (rxBuffer.charAt(1) == 5) {
                                        // enter streaming
                                        protocolState = 3;
                                    } else {
                                        // bad return, reset state
                                        protocolState = 1;
                                    }
                                }
                            }
                            break;

                        case 13:
                            // Only honoured after stopStreaming set state 2; a rejection returns
                            // to streaming (3).
                            if (protocolState == 2)
                            {
                                if (rxBuffer.length() == 2) {
                                    if (rxBuffer.charAt(1) == 5) {
                                        // enter idle
                                        protocolState = 1;
                                    } else {
                                        // bad return, reset state
                                        protocolState = 3;
                                    }
                                }
                            }
                            break;

                        case 14:
                            // Samples arriving outside the streaming state are ignored.
                            if (protocolState == 3) {
                                // streaming sample, two-byte value
                                if (rxBuffer.length() == 3) {
                                    // Example: byte 0x80 arrives as char 0xFF80, and the short
                                    // cast gives -128, which combineBytes raises to 128.
                                    lowByte = (short)rxBuffer.charAt(1);
                                    highByte = (short)rxBuffer.charAt(2);
                                    // Example: low -128 and high 0x01 give 0x0180 = 384.
                                    int sample = combineBytes(highByte, lowByte);

                                    // periodically measure input sampling rate
                                    sampleCount++;
                                    // sampleCount counts up to 31 before resetting, so a timestamp
                                    // is taken every 31st sample.
                                    if (sampleCount > 30) {
                                        sampleCount = 0;

                                        timestamp = System.currentTimeMillis();
                                        if (previousTimestamp != 0)
                                        {
                                            delta = timestamp - previousTimestamp;
                                            // Consider this sample rate value

                                        }
                                        previousTimestamp = timestamp;
                                    }

                                    // Example: sample 1000, batteryLevel 3400 and dacLevel 120
                                    // give about 1.0E9 / (5.116E8 + 8.380E9) ≈ 0.112.
                                    currentEstimate = 1.0E6 * sample /
                                        (1.504813336814E8 * (batteryLevel / 1000.0) +
                                        5.586519645498E8 * (dacLevel / 8.0));
                                    analyzerSamples[sampleIndex][0] = sample;
                                    try
                                    {
                                        int input = analyzerSamples[sampleIndex][0];
                                        final boolean saturated =
                                            saturationChecker.update(input);
                                        if (saturated) {
                                            // Each saturated sample requests a level 8 lower,
                                            // floored at 0, for example 120 to 112. dacLevel
                                            // changes only on acknowledgement, so saturated
                                            // samples before then resend the same value.
                                            lowerDacLevel = (short)(dacLevel - 8);
                                            if (lowerDacLevel < 0) lowerDacLevel = 0;
                                            setDacLevel(lowerDacLevel);
                                        }

                                        // processSample does not write the SKIN_CONDUCTANCE slot,
                                        // so it is filled here right after.
                                        analyzer.processSample(input);
                                        analyzer.getOutputs().get(PipStandardAnalyzer.SKIN_CONDUCTANCE.ordinal()).outputValue = currentEstimate;

                                        // A drop from valid to invalid analyzer output resets the
                                        // DAC to maxDacLevel.
                                        refreshReadyState();

                                        // dispatch analyzer event notification
                                        if (analyzerListener != null)
                                        {
                                            // One event per streamed sample while an analyzer
                                            // listener is set.
                                            dispatchEvent(ControlEvent.ON_ANALYZER_OUTPUT, pipId);
                                        }
                                    }catch (Exception E)
                                    {
                                    }

                                    // Alternates between slots 0 and 1.
                                    sampleIndex = 1 - sampleIndex;
                                }
                            }
                            break;

                        case 15:
                            if (rxBuffer.length() == 2)
                            {
                                // The event code is stored before handleResponse so dispatchEvent
                                // can send it as the status.
                                batteryEvent = rxBuffer.charAt(1);
                                handleResponse(15);
                            }
                            break;

                        case 16:
                            // TID_BATTERY_LEVEL
                            // Layout: id, status, low byte, high byte. ON_BATTERY_LEVEL fires for
                            // any 4-byte reply, even a rejected one.
                            if (rxBuffer.length() == 4)
                            {
                                if (rxBuffer.charAt(1) == 5)
                                {
                                    lowByte = (short)rxBuffer.charAt(2);
                                    highByte = (short)rxBuffer.charAt(3);
                                    // Example: low 0x48 and high 0x0D give 0x0D48 = 3400.
                                    batteryLevel = combineBytes(highByte, lowByte);
                                    // The threshold depends on battery level, so it is recomputed
                                    // with the new reading.
                                    updateSaturation();
                                }
                                handleResponse(16);
                            }
                            break;

                        case 21:
                            // name
                            boolean acknowledged =
                                (rxBuffer.charAt(1) == 5);
                            // charAt(1) above already throws on a frame with only an id, so
                            // payloadLength is at least 0 here.
                            int payloadLength = rxBuffer.length() - 2;
                            if (acknowledged && payloadLength >= 0)
                            {
                                // extract name payload (TID and status bytes)
                                if (pip != null) {
                                    // Strips id and status; the remaining chars, including any NUL
                                    // the unit sends, become the name.
                                    rxBuffer.delete(0, 2);
                                    String name = rxBuffer.toString();
                                    pip.setName(name);
                                }
                                // ON_GET_NAME fires even when pip is null and the name was not
                                // stored.
                                handleResponse(21);
                            } else {
                                handleResponse(21);
                            }
                            break;

                        case 22:
                            // ping
                            if (rxBuffer.length() == 2) {
                                handleResponse(22);
                            } else {
                                handleResponse(22);
                            }
                            break;

                        case 23:
                            // bluetooth link status
                            if (rxBuffer.length() == 3)
                            {
                                // A frame of any length other than 3 fires no ON_LINK_STATUS
                                // event.
                                if (rxBuffer.charAt(1) == 5)
                                {
                                    // update link status if receive was accepted
                                    linkStatus = rxBuffer.charAt(2);
                                    handleResponse(23);
                                } else {
                                    handleResponse(23);
                                }
                            }
                            break;

                        default:
                            // ignore message
                            break;
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 0x03:
                    // escape next byte
                    escaped = true;
                    break;

                default:
                    // non-control character, append
                    rxBuffer.append(nextByte);
                    break;
            }
        }
    }

    /**
     * Function to process responses to queries
     *
     * @param commandId Command identifier
     */
    private void handleResponse(int commandId)
    {
        // Without a control listener no control event is posted; analyzer events are gated
        // separately by analyzerListener.
        if (controlListener != null)
        {
            switch (commandId)
            {
                case 15:
                    dispatchEvent(ControlEvent.ON_BATTERY_EVENT, pipId);
                    break;
                case 16:
                    dispatchEvent(ControlEvent.ON_BATTERY_LEVEL, pipId);
                    break;
                case 6:
                    dispatchEvent(ControlEvent.ON_VERSION, pipId);
                    break;
                case 7:
                    dispatchEvent(ControlEvent.ON_SET_PIN, pipId);
                    break;
                case 8:
                    dispatchEvent(ControlEvent.ON_SET_NAME, pipId);
                    break;
                case 23:
                    dispatchEvent(ControlEvent.ON_LINK_STATUS, pipId);
                    break;
                case 22:
                    dispatchEvent(ControlEvent.ON_PING, pipId);
                    break;
                case 21:
                    dispatchEvent(ControlEvent.ON_GET_NAME, pipId);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void startStreaming()
    {
        // reset buffers and analyzers
        analyzerSamples[0][0] = 0;
        analyzerSamples[1][0] = 0;
        // State 4 is set before command 12 goes out so an acknowledgement arriving quickly still
        // matches case 12.
        protocolState = 4;
        sendCommand(12, null);
        // Each session starts at the highest DAC level; the saturation checker and analyzer are
        // then cleared so old samples don't affect the new session.
        setDacLevel(maxDacLevel);
        saturationChecker.reset();
        analyzer.reset();
    }

    @Override
    public final void stopStreaming()
    {
        // Set before sending so the command 13 acknowledgement finds state 2.
        protocolState = 2;
        sendCommand(13, null);
    }

    protected final boolean isStreamActive()
    {
        return (protocolState == 3);
    }

    private void updateSaturation()
    {
        // Clamps to 0..maxDacLevel before the threshold is recomputed.
        if (dacLevel > maxDacLevel) dacLevel = maxDacLevel;
        if (dacLevel < 0) dacLevel = 0;
        saturationChecker.setSaturationLevel(dacLevel, batteryLevel);
    }

    /*
     * External protocol triggers
     */
    protected final boolean setName(String newName, Pip aPip)
    {
        boolean lResult = false;
        if(newName != null && aPip != null)
        {
            // pip is stored before the command goes out so the command 8 acknowledgement can
            // initialize it.
            pip = aPip;
            lResult = true;
            // send set-name command
            // At most 15 chars plus NUL. getBytes uses the default charset, so non-ASCII names can
            // exceed 16 bytes.
            if (newName.length() > 15) {
                newName = newName.substring(0, 15);
            }
            // add NUL terminator
            newName += '\0';
            pendingName = newName;
            // pendingName includes the NUL, so a 20-char name is sent as 15 chars plus NUL.
            sendCommand(8, pendingName.getBytes());
        }

        return lResult;
    }

    protected final void requestName(Pip aPip)
    {
         // pip must be set before the command 21 reply arrives, or the name is not stored.
         pip = aPip;
         sendCommand(21, null);
    }

    protected final void requestBatteryLevel()
    {
        sendCommand(16, null);
    }

    protected final void requestVersion()
    {
        sendCommand(6, null);
    }

    protected final void requestLinkStatus()
    {
        sendCommand(23, null);
    }

    protected final synchronized void setPingEnabled(boolean flag)
    {
        singleByteBuffer[0] = 0x00;
        // The value 0x01 is a marker, so an enabled ping goes out as 0x03 0xFE.
        if (flag) {
            singleByteBuffer[0] = 0x01;
        }
        sendCommand(22, singleByteBuffer);
    }

    // Command 19 tells the unit to power off. It sends no reply and drops the link.
    protected final void requestPowerOff()
    {
        sendCommand(19, null);
    }


    /*
     * Getter/setter methods
     */

    /*
     *  Simplified PIN change
     */

    protected final boolean setPin(String newPin)
    {
        boolean lResult = false;
        if (newPin != null)
        {
            lResult = true;
            // immediately update PIN field
            // send set-PIN command to PIP
            pendingPin = newPin;
            // Unlike setName, the PIN gets no length cap beyond sendCommand's payload limit and no
            // NUL terminator.
            sendCommand(7, pendingPin.getBytes());
        }

        return lResult;
    }

    protected final String getVersionString()
    {
        StringBuffer buffer;
        buffer = new StringBuffer();
        // Before any version reply this yields "0.0.0"; for example 1, 2, 3 gives "1.2.3".
        buffer.append(versionMajor).append(".").append(versionMinor).append(".").
            append(versionBuild);
        return buffer.toString();
    }

    protected final int getBatteryLevel()
    {
        return batteryLevel;
    }

    protected final int getLinkStatus()
    {
        return linkStatus;
    }

    /*
     * Protocol methods
     */
    private synchronized void setDacLevel(short newDacLevel)
    {
        // Only the upper bound is enforced here; callers pass values from 0 to maxDacLevel, which
        // fit in one byte.
        if (newDacLevel > maxDacLevel) newDacLevel = maxDacLevel;
        pendingDacLevel = newDacLevel;
        // send DAC level to PIP
        singleByteBuffer[0] = (byte)pendingDacLevel;
        sendCommand(10, singleByteBuffer);
    }

    /**
     * Returns (highByte << 8) + lowByte after adding 256 to negative inputs. Example:
     * combineBytes(0x12, -128) = 0x1280 = 4736.
     */
    private static int combineBytes(int highByte, int lowByte)
    {
        if (highByte < 0) {
            highByte += 256;
        }
        if (lowByte < 0) {
            lowByte += 256;
        }
        // Without the +256 adjustment, a sign-extended byte would subtract from the result.
        return (highByte << 8) + lowByte;
    }

    /**
     * Ready state from the previous call, used to detect a true to false change.
     */
    private boolean previousReady = false;

    protected final boolean refreshReadyState()
    {
        boolean ready = false;
        // Ready only while streaming and while the analyzer's last three samples were all above
        // its artifact limit.
        if (protocolState == 3 && analyzer.isValid()) {
            ready = true;
        }

        // test for high artifact -> low artifact transition
        if (previousReady == true && ready == false) {
            // On leaving the ready state the DAC is requested back at maxDacLevel.
            setDacLevel(maxDacLevel);
        }

        previousReady = ready;
        return ready;
    }

    public final ArrayList<PipAnalyzerOutput> getAnalyzerOutputs()
    {
        // Returns the analyzer's own list, so callers see values updated on each sample.
        return analyzer.getOutputs();
    }
}
