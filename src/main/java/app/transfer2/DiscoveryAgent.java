/*
 * Finds peers on the local network in one of two modes fixed at construction: through a
 * ThreadIdResolver bridge when the app reports itself connected, or by a UDP sweep. The sweep runs
 * on a worker thread that sends a named probe to every address of the local subnet about once a
 * second. A second thread on the same socket reads replies and posts peer-found and peer-removed
 * events through a Handler to the DiscoveryListener. The running flag and a scan generation
 * counter, shared by both threads, decide when they end, and a scan that ends on its own reports
 * onScanFinished.
 */
package app.transfer2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import app.sync.LogFileWriter;
import app.transfer.SmartioConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Also acts as the bridge's listener, so bridge results arrive through onRequestCompleted below.
 */
public class DiscoveryAgent implements PacketQueue.ScanBridgeListener
    {
        /**
         * Written by start and stop on the caller's thread and read by both worker threads, hence
         * volatile; clearing it ends a sweep within the current address or the current 2-second
         * receive wait.
         */
        public volatile boolean running;
        /**
         * Bumped by every start; each sweep captures its value, so the threads of an older scan
         * stop even after a newer start sets running back to true.
         */
        private volatile int scanGeneration;
        public Context ctx;
        public DiscoveryListener listener;
        public String localIp;
        public LogFileWriter logger;
        public String subnetMask;
        /**
         * Created in the constructor, so it posts to the Looper of the thread that built the
         * agent; every listener callback of the UDP sweep runs there.
         */
        public Handler handler;
        public ThreadIdResolver bridge;
        /**
         * Copied once from App.isConnected, and bridge is only created when it is true, so a later
         * change of connection does not switch this agent's mode.
         */
        public Boolean useBridge;

        public DiscoveryAgent(Context ctx, DiscoveryListener listener, LogFileWriter logger)
        {
            this.ctx = ctx;
            this.listener = listener;
            this.handler = new Handler();
            this.logger = logger;
            this.useBridge = App.getInstance().isConnected;
            if(useBridge)
            {
                this.bridge = new ThreadIdResolver();
                this.bridge.listener = this;
            }
        }



        public void start()
        {
            // Stopping first and then incrementing the generation retires any previous sweep
            // before the new one begins.
            this.stop();
            final int generation = ++this.scanGeneration;
            this.running = true;
            if(useBridge)
            {
                // Bridge mode sends no UDP packets; its outcome comes back through
                // onRequestCompleted.
                this.bridge.startDiscovery();
            }
            else
            {
                // Read fresh on every start, so a changed network is picked up; the sweep later
                // parses both strings as four dotted numbers.
                this.localIp = AccountName.getIpAddress(ctx);
                this.subnetMask = AccountName.getSubnetMask(ctx);
                this.logger.write("IP:" + this.localIp + " SUBNET:" + this.subnetMask);
                App.getInstance().logger.write("IP:" + this.localIp + " SUBNET:" + this.subnetMask);

                new Thread(new Runnable()
                {
                    public Thread thread;


                    @Override
                    public void run()
                    {
                        try
                        {
                            DatagramSocket socket;

                            // Port 0 lets the system choose a free local port; the same socket
                            // both sends probes and receives, so anything addressed back to that
                            // port is read by the receive thread.
                            int myPort = 0;
                            socket = new DatagramSocket(myPort);


                            Runnable receiveThread = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Ends when this scan is no longer current or when the sender
                                    // thread has closed the socket.
                                    while(DiscoveryAgent.this.isScanning(generation) && !socket.isClosed())
                                    {
                                        byte recvBuf[] = new byte[512];
                                        final DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                                        try
                                        {
                                            // Without this timeout, receive could block
                                            // indefinitely after the scan ends; every 2 seconds
                                            // without a packet it throws SocketTimeoutException,
                                            // an IOException caught below, and the loop re-checks
                                            // the scan state.
                                            socket.setSoTimeout(2000);

                                            socket.receive(receivePacket);

                                            Log.d("receiveThread", "received a Message..");
                                            logger.write("Packet Recieved: ");
                                            // getData returns the whole 512-byte buffer, so the
                                            // parsed payload is the 511 bytes after the type byte
                                            // whatever the datagram's length.
                                            Message2 response = new Message2(receivePacket.getData());

                                            // Only these two types are acted on; a packet of any
                                            // other type is read and ignored.
                                            if (response.type.byteValue() == SmartioConfig.byteConstS)
                                            {
                                                final String name = AppUtils.bytesToCString(response.payload);

                                                Log.d("scanThread", "Adding: " + receivePacket.getAddress().getHostAddress() + " Name: " + name);
                                                logger.write("scanThread,Removing: " + receivePacket.getAddress().getHostAddress() + " Name: " + name);

                                                if (DiscoveryAgent.this.listener != null)
                                                {
                                                    DiscoveryAgent.this.handler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // Checked again on the Handler's thread because the
                                                            // listener may have been cleared between posting and
                                                            // running.
                                                            if (DiscoveryAgent.this.listener != null)
                                                            {
                                                                DiscoveryAgent.this.listener.onPeerFound(receivePacket.getAddress().getHostAddress(), name);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                            else if (response.type.byteValue() == SmartioConfig.byteConstt0)
                                            {
                                                final String name = AppUtils.bytesToCString(response.payload);
                                                Log.d("scanThread", "Removing: " + receivePacket.getAddress().getHostAddress() + " Name: " + name);
                                                logger.write("scanThread,Removing: " + receivePacket.getAddress().getHostAddress() + " Name: " + name);
                                                if (DiscoveryAgent.this.listener != null)
                                                {
                                                    DiscoveryAgent.this.handler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (DiscoveryAgent.this.listener != null)
                                                            {
                                                                DiscoveryAgent.this.listener.onPeerRemoved(receivePacket.getAddress().getHostAddress(), name);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Closing here also ends the sender loop, which checks
                                    // socket.isClosed before each address.
                                    socket.close();
                                }
                            };

                            this.thread = new Thread(receiveThread);
                            this.thread.start();

                            // Built once per scan: the probe carries the device name and uses the
                            // same type that the receive loop treats as a peer announcement.
                            Message2 m = new Message2(SmartioConfig.byteConstS, AccountName.getDeviceName(App.getContext(), true).getBytes());
                            byte[] discoveryPacket = m.toBytes();
                            while (DiscoveryAgent.this.isScanning(generation) && !socket.isClosed())
                            {
                                // Mask and address are re-parsed on each sweep; a mask that is not
                                // four dotted parts ends the scan with onScanFinished, while a
                                // non-numeric part throws into the outer catch.
                                final String[] mask = DiscoveryAgent.this.subnetMask.split("\\.");
                                if(mask.length != 4)
                                {
                                    Log.d(getClass().getName(), "Unrecognized subnetMask: " + subnetMask);
                                    logger.write("Unrecognized subnetMask: " + subnetMask);
                                    App.getInstance().logger.write("Unrecognized subnetMask: " + subnetMask);

                                    break;
                                }

                                int sub1 = Integer.parseInt(mask[0]);
                                int sub2 = Integer.parseInt(mask[1]);
                                int sub3 = Integer.parseInt(mask[2]);
                                int sub4 = Integer.parseInt(mask[3]);



                                final String[] ipSegments = DiscoveryAgent.this.localIp.split("\\.");

                                int ip1 = Integer.parseInt(ipSegments[0]);
                                int ip2 = Integer.parseInt(ipSegments[1]);
                                int ip3 = Integer.parseInt(ipSegments[2]);
                                int ip4 = Integer.parseInt(ipSegments[3]);
                                // the network part of each segment, to which the host counters are added
                                final int net1 = ip1 & sub1, net2 = ip2 & sub2, net3 = ip3 & sub3, net4 = ip4 & sub4;

                                // Set by the innermost loop when the scan stops or the socket
                                // closes, so each outer loop leaves on its next pass.
                                boolean breaking = false;

                                // send the discovery packet to every address of the local subnet
                                for (int x = 0; x <= (255 - sub1); x++)
                                {

                                    ip1 = sub1 == 255 ? ip1 : net1 + x;
                                    if (breaking)
                                    {
                                        break;
                                    }
                                    for (int y = 0; y <= (255 - sub2); y++)
                                    {
                                        ip2 = sub2 == 255 ? ip2 : net2 + y;
                                        if (breaking)
                                        {
                                            break;
                                        }
                                        for (int z = 0; z <= (255 - sub3); z++)
                                        {
                                            ip3 = sub3 == 255 ? ip3 : net3 + z;
                                            if (breaking)
                                            {
                                                break;
                                            }
                                            for (int f = 0; f <= (255 - sub4); f++)
                                            {
                                                ip4 = sub4 == 255 ? ip4 : net4 + f;
                                                // Checked per address, so a stop or a newer start
                                                // interrupts a sweep between two sends rather than
                                                // at its end.
                                                if (breaking || !DiscoveryAgent.this.isScanning(generation) || socket.isClosed())
                                                {
                                                    breaking = true;
                                                    break;
                                                }

                                                String ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;

                                                try
                                                {
                                                    // The string is a literal dotted address, so
                                                    // getByName parses it without a name lookup.
                                                    InetAddress inetAddr = InetAddress.getByName(ip);
                                                    DatagramPacket sendPacket = new DatagramPacket(discoveryPacket, discoveryPacket.length, inetAddr, SmartioConfig.requestCodeL);
                                                    // Each address gets the probe twice in a row; a
                                                    // failed send is printed and the sweep moves on to
                                                    // the next address.
                                                    socket.send(sendPacket);
                                                    socket.send(sendPacket);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                // one sweep a second
                                try
                                {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // An interrupt leaves the loop as a self-ended scan, so
                                    // onScanFinished still follows.
                                    break;
                                }
                            }
                            // The receive thread may already have closed it.
                            if(!socket.isClosed())
                            {
                                socket.close();
                            }

                        } catch (Exception e) {
                            // Reached when the socket cannot be created or a parse fails, such as
                            // a malformed IP; both loggers get the message and the agent's logger
                            // is switched on.
                            e.printStackTrace();
                            DiscoveryAgent.this.logger.write("SocketException: " + e.getMessage());
                            App.getInstance().logger.write("SocketException: " + e.getMessage());

                            DiscoveryAgent.this.logger.enabled = true;
                        }

                        // True only if nothing called stop or start meanwhile, so onScanFinished
                        // is reported just for scans that ended themselves, not for ones cancelled
                        // or replaced.
                        boolean scanningWasRunning = DiscoveryAgent.this.isScanning(generation);

                        try
                        {

                            if (scanningWasRunning)
                            {
                                // Clears running so the receive thread exits within its 2-second
                                // timeout.
                                DiscoveryAgent.this.stop();
                                if (DiscoveryAgent.this.listener != null)
                                {
                                    DiscoveryAgent.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (DiscoveryAgent.this.listener != null)
                                                DiscoveryAgent.this.listener.onScanFinished();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            DiscoveryAgent.this.logger.write("Exception Stopping Discovery: " + e.getMessage());
                            App.getInstance().logger.write("Exception Stopping Discovery: " + e.getMessage());

                            DiscoveryAgent.this.logger.enabled = true;
                        }
                    }

                }).start();
            }
        }

        /**
         * Touches only the flag; the worker threads notice at their next check.
         */
        public void stop()
        {
            DiscoveryAgent.this.running = false;

        }

        /**
         * A scan counts as live only while running is set and no later start has bumped the
         * generation.
         */
        private boolean isScanning(int generation)
        {
            return this.running && this.scanGeneration == generation;
        }


        /**
         * The scan is marked stopped before the result is logged and handed to the listener
         * directly on the calling thread, not through the Handler.
         */
        @Override
        public void onRequestCompleted(final int code, final String msg, final boolean success, final Error error)
        {
            this.stop();
            this.logger.write("AMDiscoveryAgentOnWebResponse: " + code + " : " + msg + " : " + success + " : " + error);
            if(this.listener != null)
            {
                this.listener.onWebResponse(code, msg, success, error);
            }
        }

    }
