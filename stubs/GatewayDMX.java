/*
 * Stand-in for the Wi-Fi DMX gateway, a device that can't be had here. It listens for UDP on a
 * port of this machine, prints each text packet it gets and answers it, since sistema.UDPClient
 * waits for an answer. Tests start it in-process and read what it got from recebidos.
 *
 * Run alone: java stubs/GatewayDMX.java 5555
 * and point the app at it: -Dtudodmx.gateway.ip=127.0.0.1 -Dtudodmx.gateway.porta=5555
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GatewayDMX implements Runnable {

    private final DatagramSocket socket;
    /** Every packet received, in order of arrival. */
    public final BlockingQueue<String> recebidos = new LinkedBlockingQueue<String>();

    /** Port 0 takes a free port; getPorta tells which. */
    public GatewayDMX(int porta) throws SocketException {
        socket = new DatagramSocket(porta, InetAddress.getLoopbackAddress());
    }

    public int getPorta() {
        return socket.getLocalPort();
    }

    public GatewayDMX iniciar() {
        Thread thread = new Thread(this, "GatewayDMX");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void parar() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                socket.receive(pacote);
                String texto = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.UTF_8);
                System.out.println("GatewayDMX <- " + texto);
                recebidos.add(texto);
                byte[] resposta = "ok".getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(resposta, resposta.length, pacote.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) throws SocketException {
        GatewayDMX gateway = new GatewayDMX(Integer.parseInt(args[0]));
        System.out.println("GatewayDMX listening on 127.0.0.1:" + gateway.getPorta());
        gateway.run();
    }
}
