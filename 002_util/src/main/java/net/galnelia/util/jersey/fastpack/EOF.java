/*
 * Shared marker that ByteUnpacker.read() returns at end of stream.
 */
package net.galnelia.util.jersey.fastpack;

public class EOF {


    static EOF instance = new EOF();


    private EOF() {

    }
}
