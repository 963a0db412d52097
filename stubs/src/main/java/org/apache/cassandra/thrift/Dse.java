// Stand-in of the node's thrift Dse service, its delegation-token calls (see README): the client
// that the node tool uses and the processor that the node stand-in serves, in thrift's binary
// message format.
package org.apache.cassandra.thrift;

import java.nio.ByteBuffer;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Reads and writes the two delegation-token calls by hand on a TProtocol, with field ids matching
 * the dtidentifier result.
 */
public class Dse
{
    public interface Iface
    {
        dtidentifier get_delegation_token(String owner, String renewer) throws TException;

        void cancel_delegation_token(ByteBuffer identifier) throws TException;
    }

    public static class Client implements Iface
    {
        private final TProtocol protocol;
        private int sequence;

        public Client(TProtocol protocol)
        {
            this.protocol = protocol;
        }

        public dtidentifier get_delegation_token(String owner, String renewer) throws TException
        {
            begin("get_delegation_token");
            protocol.writeFieldBegin(new TField("owner", TType.STRING, (short) 1));
            protocol.writeString(owner);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin(new TField("renewer", TType.STRING, (short) 2));
            protocol.writeString(renewer);
            protocol.writeFieldEnd();
            end();
            byte[][] token = new byte[2][];
            readResult(token);
            return new dtidentifier(token[0], token[1]);
        }

        public void cancel_delegation_token(ByteBuffer identifier) throws TException
        {
            begin("cancel_delegation_token");
            protocol.writeFieldBegin(new TField("identifier", TType.STRING, (short) 1));
            protocol.writeBinary(identifier);
            protocol.writeFieldEnd();
            end();
            readResult(null);
        }

        private void begin(String method) throws TException
        {
            protocol.writeMessageBegin(new TMessage(method, TMessageType.CALL, ++sequence));
            protocol.writeStructBegin(new TStruct(method + "_args"));
        }

        private void end() throws TException
        {
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
            protocol.getTransport().flush();
        }

        /** Reads the result: a dtidentifier's two fields into token, or the exception sent back. */
        private void readResult(byte[][] token) throws TException
        {
            // A generated thrift client throws a bad-sequence-id application exception when the
            // reply's seqid differs from the call's. This stub takes whatever message comes next
            // and checks neither its seqid nor its name.
            TMessage message = protocol.readMessageBegin();
            if (message.type == TMessageType.EXCEPTION)
            {
                TApplicationException exception = TApplicationException.read(protocol);
                protocol.readMessageEnd();
                throw exception;
            }
            protocol.readStructBegin();
            for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin())
            {
                // If the reply has no success field, both slots of token stay null, so the caller
                // gets a dtidentifier holding nulls. A generated client throws a missing-result
                // application exception instead.
                if (field.id == 0 && token != null)
                    readToken(protocol, token);
                else
                    TProtocolUtil.skip(protocol, field.type);
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            protocol.readMessageEnd();
        }
    }

    private static void readToken(TProtocol protocol, byte[][] token) throws TException
    {
        protocol.readStructBegin();
        for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin())
        {
            if (field.id == 1 || field.id == 2)
                token[field.id - 1] = TBaseHelper.byteBufferToByteArray(protocol.readBinary());
            else
                TProtocolUtil.skip(protocol, field.type);
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
    }

    /** Serves the calls of an Iface; a failing call is sent back as an application exception. */
    public static class Processor implements TProcessor
    {
        private final Iface handler;

        public Processor(Iface handler)
        {
            this.handler = handler;
        }

        public boolean process(TProtocol in, TProtocol out) throws TException
        {
            TMessage call = in.readMessageBegin();
            String[] strings = new String[2];
            ByteBuffer identifier = null;
            in.readStructBegin();
            for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin())
            {
                if (field.type == TType.STRING && "cancel_delegation_token".equals(call.name))
                    identifier = in.readBinary();
                else if (field.type == TType.STRING && field.id <= 2)
                    strings[field.id - 1] = in.readString();
                else
                    TProtocolUtil.skip(in, field.type);
                in.readFieldEnd();
            }
            in.readStructEnd();
            in.readMessageEnd();
            try
            {
                dtidentifier token = null;
                if ("get_delegation_token".equals(call.name))
                    token = handler.get_delegation_token(strings[0], strings[1]);
                else if ("cancel_delegation_token".equals(call.name))
                    handler.cancel_delegation_token(identifier);
                else
                    throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + call.name);
                out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                out.writeStructBegin(new TStruct(call.name + "_result"));
                if (token != null)
                {
                    out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
                    out.writeStructBegin(new TStruct("dtidentifier"));
                    out.writeFieldBegin(new TField("identifier", TType.STRING, (short) 1));
                    out.writeBinary(ByteBuffer.wrap(token.getIdentifier()));
                    out.writeFieldEnd();
                    out.writeFieldBegin(new TField("password", TType.STRING, (short) 2));
                    out.writeBinary(ByteBuffer.wrap(token.getPassword()));
                    out.writeFieldEnd();
                    out.writeFieldStop();
                    out.writeStructEnd();
                    out.writeFieldEnd();
                }
                out.writeFieldStop();
                out.writeStructEnd();
            }
            catch (Exception e)
            {
                // An unknown method name also lands here, so the caller gets INTERNAL_ERROR rather
                // than the UNKNOWN_METHOD type that a generated processor sends.
                out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage()).write(out);
            }
            out.writeMessageEnd();
            out.getTransport().flush();
            return true;
        }
    }
}
