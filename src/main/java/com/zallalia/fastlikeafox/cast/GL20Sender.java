/*
 * Implements the libGDX GL20 interface without running any GL itself: each call becomes a message
 * on a Channel. The message is an opcode byte naming the call, then the call's arguments in
 * parameter order, each passed to the write overload that matches its static type. Calls that
 * return a value or fill an output buffer then read the reply from the same channel, so the
 * receiver must answer in request order and with the types read here. Opcodes count up from 0 in
 * declaration order, and past 127 the byte cast wraps them to negatives: 128 goes out as -128, and
 * the last code, 161, as -95.
 */
package com.zallalia.fastlikeafox.cast;

import com.badlogic.gdx.graphics.GL20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GL20Sender implements GL20 {
  /**
   * The one channel that carries every request and every reply. The constructor sets it and
   * nothing else in this class reassigns it.
   */
  private Channel mChannel;

  /**
   * Keeps the channel exactly as given, with no check. A null channel therefore shows up only as a
   * NullPointerException on the first GL call, not here.
   */
  public GL20Sender(Channel channel) {
    mChannel = channel;
  }

  /**
   * Opcode 0, then the texture unit as an int. This is the plainest form of the pattern every
   * method here follows.
   */
  @Override
  public void glActiveTexture(int texture) {
    // The cast makes the opcode a byte argument, so it takes the byte overload of write rather
    // than the int one the arguments use. The receiver has to read arguments in this same order
    // and with the same types, or every later message on the channel is misaligned.
    mChannel.write((byte)(0));
    mChannel.write(texture);
  }

  @Override
  public void glBindTexture(int target, int texture) {
    mChannel.write((byte)(1));
    mChannel.write(target);
    mChannel.write(texture);
  }

  @Override
  public void glBlendFunc(int sfactor, int dfactor) {
    mChannel.write((byte)(2));
    mChannel.write(sfactor);
    mChannel.write(dfactor);
  }

  @Override
  public void glClear(int mask) {
    mChannel.write((byte)(3));
    mChannel.write(mask);
  }

  /**
   * The four floats go out as red, green, blue, alpha. Changing that order here without changing
   * the receiver would swap colour channels there.
   */
  @Override
  public void glClearColor(float red, float green, float blue, float alpha) {
    mChannel.write((byte)(4));
    mChannel.write(red);
    mChannel.write(green);
    mChannel.write(blue);
    mChannel.write(alpha);
  }

  @Override
  public void glClearDepthf(float depth) {
    mChannel.write((byte)(5));
    mChannel.write(depth);
  }

  @Override
  public void glClearStencil(int s) {
    mChannel.write((byte)(6));
    mChannel.write(s);
  }

  /**
   * Each flag goes through the boolean overload, one per channel, in red, green, blue, alpha
   * order.
   */
  @Override
  public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    mChannel.write((byte)(7));
    mChannel.write(red);
    mChannel.write(green);
    mChannel.write(blue);
    mChannel.write(alpha);
  }

  /**
   * All seven ints, imageSize included, are written before the data buffer. imageSize is sent only
   * as a value of its own; nothing here uses it to limit what write(data) sends.
   */
  @Override
  public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                     int imageSize, Buffer data) {
    mChannel.write((byte)(8));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(internalformat);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(border);
    mChannel.write(imageSize);
    mChannel.write(data);
  }

  /**
   * Same layout as opcode 8, with the two offsets in place of internalformat and border and with
   * format following height.
   */
  @Override
  public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                        int format, int imageSize, Buffer data) {
    mChannel.write((byte)(9));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(xoffset);
    mChannel.write(yoffset);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(format);
    mChannel.write(imageSize);
    mChannel.write(data);
  }

  /**
   * Only ints are sent, and no buffer. The source rectangle is given by x, y, width and height and
   * is read on the receiving side.
   */
  @Override
  public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height,
                               int border) {
    mChannel.write((byte)(10));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(internalformat);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(border);
  }

  @Override
  public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width,
                                  int height) {
    mChannel.write((byte)(11));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(xoffset);
    mChannel.write(yoffset);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(width);
    mChannel.write(height);
  }

  @Override
  public void glCullFace(int mode) {
    mChannel.write((byte)(12));
    mChannel.write(mode);
  }

  /**
   * The id buffer is written but nothing is read back. Contrast glGenTextures, which writes the
   * same kind of buffer and then refills it from the reply.
   */
  @Override
  public void glDeleteTextures(int n, IntBuffer textures) {
    mChannel.write((byte)(13));
    mChannel.write(n);
    mChannel.write(textures);
  }

  /**
   * The single-id form has its own opcode, 14, separate from the buffer form, 13, so the receiver
   * can tell the two apart without inspecting arguments.
   */
  @Override
  public void glDeleteTexture(int texture) {
    mChannel.write((byte)(14));
    mChannel.write(texture);
  }

  @Override
  public void glDepthFunc(int func) {
    mChannel.write((byte)(15));
    mChannel.write(func);
  }

  @Override
  public void glDepthMask(boolean flag) {
    mChannel.write((byte)(16));
    mChannel.write(flag);
  }

  @Override
  public void glDepthRangef(float zNear, float zFar) {
    mChannel.write((byte)(17));
    mChannel.write(zNear);
    mChannel.write(zFar);
  }

  @Override
  public void glDisable(int cap) {
    mChannel.write((byte)(18));
    mChannel.write(cap);
  }

  @Override
  public void glDrawArrays(int mode, int first, int count) {
    mChannel.write((byte)(19));
    mChannel.write(mode);
    mChannel.write(first);
    mChannel.write(count);
  }

  /**
   * This overload takes the indices as a Buffer and uses opcode 20. The int overload further down
   * sends an offset under opcode 68 instead.
   */
  @Override
  public void glDrawElements(int mode, int count, int type, Buffer indices) {
    mChannel.write((byte)(20));
    mChannel.write(mode);
    mChannel.write(count);
    mChannel.write(type);
    mChannel.write(indices);
  }

  @Override
  public void glEnable(int cap) {
    mChannel.write((byte)(21));
    mChannel.write(cap);
  }

  /**
   * Only the opcode is written and no reply is read, so this method does not wait on any answer
   * from the receiver.
   */
  @Override
  public void glFinish() {
    mChannel.write((byte)(22));
  }

  @Override
  public void glFlush() {
    mChannel.write((byte)(23));
  }

  @Override
  public void glFrontFace(int mode) {
    mChannel.write((byte)(24));
    mChannel.write(mode);
  }

  /**
   * Writes n and the buffer, then overwrites the buffer's contents from the reply. With n of 2,
   * for example, the caller's buffer afterwards holds whatever ids the receiver sent back.
   */
  @Override
  public void glGenTextures(int n, IntBuffer textures) {
    mChannel.write((byte)(25));
    mChannel.write(n);
    mChannel.write(textures);
    mChannel.read(textures);
  }

  /**
   * No arguments follow opcode 26, so the int read back is the only data exchanged. That int
   * becomes the texture id.
   */
  @Override
  public int glGenTexture() {
    mChannel.write((byte)(26));

    return mChannel.readInt();
  }

  /**
   * The code returned is whatever the receiver reports. Any error state therefore lives on the
   * receiving end, not in this object.
   */
  @Override
  public int glGetError() {
    mChannel.write((byte)(27));

    return mChannel.readInt();
  }

  /**
   * params is sent with the request and then refilled from the reply. The caller reads the result
   * out of the same buffer it passed in.
   */
  @Override
  public void glGetIntegerv(int pname, IntBuffer params) {
    mChannel.write((byte)(28));
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  /**
   * Sends the name, then blocks on readString for the reply. The returned string is taken directly
   * from the channel.
   */
  @Override
  public String glGetString(int name) {
    mChannel.write((byte)(29));
    mChannel.write(name);

    return mChannel.readString();
  }

  @Override
  public void glHint(int target, int mode) {
    mChannel.write((byte)(30));
    mChannel.write(target);
    mChannel.write(mode);
  }

  @Override
  public void glLineWidth(float width) {
    mChannel.write((byte)(31));
    mChannel.write(width);
  }

  @Override
  public void glPixelStorei(int pname, int param) {
    mChannel.write((byte)(32));
    mChannel.write(pname);
    mChannel.write(param);
  }

  @Override
  public void glPolygonOffset(float factor, float units) {
    mChannel.write((byte)(33));
    mChannel.write(factor);
    mChannel.write(units);
  }

  /**
   * Pixel reads go both ways: the buffer is written with the request and then filled from the
   * reply. This makes it one of the few calls in the draw path that waits on the receiver.
   */
  @Override
  public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
    mChannel.write((byte)(34));
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(format);
    mChannel.write(type);
    mChannel.write(pixels);
    mChannel.read(pixels);
  }

  @Override
  public void glScissor(int x, int y, int width, int height) {
    mChannel.write((byte)(35));
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(width);
    mChannel.write(height);
  }

  @Override
  public void glStencilFunc(int func, int ref, int mask) {
    mChannel.write((byte)(36));
    mChannel.write(func);
    mChannel.write(ref);
    mChannel.write(mask);
  }

  @Override
  public void glStencilMask(int mask) {
    mChannel.write((byte)(37));
    mChannel.write(mask);
  }

  @Override
  public void glStencilOp(int fail, int zfail, int zpass) {
    mChannel.write((byte)(38));
    mChannel.write(fail);
    mChannel.write(zfail);
    mChannel.write(zpass);
  }

  /**
   * The pixel buffer is sent last, after all eight ints, and nothing is read back. The upload is
   * one-way.
   */
  @Override
  public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format,
                           int type, Buffer pixels) {
    mChannel.write((byte)(39));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(internalformat);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(border);
    mChannel.write(format);
    mChannel.write(type);
    mChannel.write(pixels);
  }

  /**
   * The float param uses the float overload. glTexParameteri, opcode 118, sends the same three
   * slots with an int param.
   */
  @Override
  public void glTexParameterf(int target, int pname, float param) {
    mChannel.write((byte)(40));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(param);
  }

  @Override
  public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format,
                              int type, Buffer pixels) {
    mChannel.write((byte)(41));
    mChannel.write(target);
    mChannel.write(level);
    mChannel.write(xoffset);
    mChannel.write(yoffset);
    mChannel.write(width);
    mChannel.write(height);
    mChannel.write(format);
    mChannel.write(type);
    mChannel.write(pixels);
  }

  @Override
  public void glViewport(int x, int y, int width, int height) {
    mChannel.write((byte)(42));
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(width);
    mChannel.write(height);
  }

  @Override
  public void glAttachShader(int program, int shader) {
    mChannel.write((byte)(43));
    mChannel.write(program);
    mChannel.write(shader);
  }

  /**
   * The attribute name goes out through the String overload, after the two ints.
   */
  @Override
  public void glBindAttribLocation(int program, int index, String name) {
    mChannel.write((byte)(44));
    mChannel.write(program);
    mChannel.write(index);
    mChannel.write(name);
  }

  @Override
  public void glBindBuffer(int target, int buffer) {
    mChannel.write((byte)(45));
    mChannel.write(target);
    mChannel.write(buffer);
  }

  @Override
  public void glBindFramebuffer(int target, int framebuffer) {
    mChannel.write((byte)(46));
    mChannel.write(target);
    mChannel.write(framebuffer);
  }

  @Override
  public void glBindRenderbuffer(int target, int renderbuffer) {
    mChannel.write((byte)(47));
    mChannel.write(target);
    mChannel.write(renderbuffer);
  }

  @Override
  public void glBlendColor(float red, float green, float blue, float alpha) {
    mChannel.write((byte)(48));
    mChannel.write(red);
    mChannel.write(green);
    mChannel.write(blue);
    mChannel.write(alpha);
  }

  @Override
  public void glBlendEquation(int mode) {
    mChannel.write((byte)(49));
    mChannel.write(mode);
  }

  @Override
  public void glBlendEquationSeparate(int modeRGB, int modeAlpha) {
    mChannel.write((byte)(50));
    mChannel.write(modeRGB);
    mChannel.write(modeAlpha);
  }

  @Override
  public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
    mChannel.write((byte)(51));
    mChannel.write(srcRGB);
    mChannel.write(dstRGB);
    mChannel.write(srcAlpha);
    mChannel.write(dstAlpha);
  }

  /**
   * The wire order follows the parameter list exactly, so usage comes after the data buffer rather
   * than next to size. The receiver must expect it in that position.
   */
  @Override
  public void glBufferData(int target, int size, Buffer data, int usage) {
    mChannel.write((byte)(52));
    mChannel.write(target);
    mChannel.write(size);
    mChannel.write(data);
    mChannel.write(usage);
  }

  /**
   * offset and size are both sent as ints ahead of the buffer. Nothing is read back.
   */
  @Override
  public void glBufferSubData(int target, int offset, int size, Buffer data) {
    mChannel.write((byte)(53));
    mChannel.write(target);
    mChannel.write(offset);
    mChannel.write(size);
    mChannel.write(data);
  }

  /**
   * The status is the int read back after the target, taken as-is from the receiver.
   */
  @Override
  public int glCheckFramebufferStatus(int target) {
    mChannel.write((byte)(54));
    mChannel.write(target);

    return mChannel.readInt();
  }

  @Override
  public void glCompileShader(int shader) {
    mChannel.write((byte)(55));
    mChannel.write(shader);
  }

  /**
   * The program id comes from the receiver. Later calls such as glAttachShader, glLinkProgram and
   * glUseProgram send it back unchanged, so ids always belong to the receiver's numbering.
   */
  @Override
  public int glCreateProgram() {
    mChannel.write((byte)(56));

    return mChannel.readInt();
  }

  /**
   * The shader type is sent, and the id read back is the receiver's. glShaderSource and
   * glCompileShader later pass that id back to the receiver.
   */
  @Override
  public int glCreateShader(int type) {
    mChannel.write((byte)(57));
    mChannel.write(type);

    return mChannel.readInt();
  }

  @Override
  public void glDeleteBuffer(int buffer) {
    mChannel.write((byte)(58));
    mChannel.write(buffer);
  }

  /**
   * As with the other delete calls that take a buffer, the ids are only written. Nothing is read.
   */
  @Override
  public void glDeleteBuffers(int n, IntBuffer buffers) {
    mChannel.write((byte)(59));
    mChannel.write(n);
    mChannel.write(buffers);
  }

  @Override
  public void glDeleteFramebuffer(int framebuffer) {
    mChannel.write((byte)(60));
    mChannel.write(framebuffer);
  }

  @Override
  public void glDeleteFramebuffers(int n, IntBuffer framebuffers) {
    mChannel.write((byte)(61));
    mChannel.write(n);
    mChannel.write(framebuffers);
  }

  @Override
  public void glDeleteProgram(int program) {
    mChannel.write((byte)(62));
    mChannel.write(program);
  }

  @Override
  public void glDeleteRenderbuffer(int renderbuffer) {
    mChannel.write((byte)(63));
    mChannel.write(renderbuffer);
  }

  @Override
  public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) {
    mChannel.write((byte)(64));
    mChannel.write(n);
    mChannel.write(renderbuffers);
  }

  @Override
  public void glDeleteShader(int shader) {
    mChannel.write((byte)(65));
    mChannel.write(shader);
  }

  @Override
  public void glDetachShader(int program, int shader) {
    mChannel.write((byte)(66));
    mChannel.write(program);
    mChannel.write(shader);
  }

  @Override
  public void glDisableVertexAttribArray(int index) {
    mChannel.write((byte)(67));
    mChannel.write(index);
  }

  /**
   * This overload takes the indices as an int offset and uses opcode 68, distinct from the Buffer
   * form's opcode 20.
   */
  @Override
  public void glDrawElements(int mode, int count, int type, int indices) {
    mChannel.write((byte)(68));
    mChannel.write(mode);
    mChannel.write(count);
    mChannel.write(type);
    mChannel.write(indices);
  }

  @Override
  public void glEnableVertexAttribArray(int index) {
    mChannel.write((byte)(69));
    mChannel.write(index);
  }

  @Override
  public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
    mChannel.write((byte)(70));
    mChannel.write(target);
    mChannel.write(attachment);
    mChannel.write(renderbuffertarget);
    mChannel.write(renderbuffer);
  }

  @Override
  public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
    mChannel.write((byte)(71));
    mChannel.write(target);
    mChannel.write(attachment);
    mChannel.write(textarget);
    mChannel.write(texture);
    mChannel.write(level);
  }

  /**
   * The single-buffer generator takes no arguments and returns the int the receiver replies with.
   */
  @Override
  public int glGenBuffer() {
    mChannel.write((byte)(72));

    return mChannel.readInt();
  }

  /**
   * Writes the buffer and then reads into it, in the same pattern as glGenTextures.
   */
  @Override
  public void glGenBuffers(int n, IntBuffer buffers) {
    mChannel.write((byte)(73));
    mChannel.write(n);
    mChannel.write(buffers);
    mChannel.read(buffers);
  }

  @Override
  public void glGenerateMipmap(int target) {
    mChannel.write((byte)(74));
    mChannel.write(target);
  }

  @Override
  public int glGenFramebuffer() {
    mChannel.write((byte)(75));

    return mChannel.readInt();
  }

  @Override
  public void glGenFramebuffers(int n, IntBuffer framebuffers) {
    mChannel.write((byte)(76));
    mChannel.write(n);
    mChannel.write(framebuffers);
    mChannel.read(framebuffers);
  }

  @Override
  public int glGenRenderbuffer() {
    mChannel.write((byte)(77));

    return mChannel.readInt();
  }

  @Override
  public void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
    mChannel.write((byte)(78));
    mChannel.write(n);
    mChannel.write(renderbuffers);
    mChannel.read(renderbuffers);
  }

  /**
   * Both output buffers are also sent with the request, after program and index, before the reply
   * overwrites them.
   */
  @Override
  public String glGetActiveAttrib(int program, int index, IntBuffer size, IntBuffer type) {
    mChannel.write((byte)(79));
    mChannel.write(program);
    mChannel.write(index);
    mChannel.write(size);
    mChannel.write(type);

    final String returnValue = mChannel.readString();
    // The reply holds the name string first, then the size and type contents. They are read in
    // that order, and the string is returned after size and type have been filled.
    mChannel.read(size);
    mChannel.read(type);
    return returnValue;
  }

  /**
   * Sends the same arguments in the same order as glGetActiveAttrib, under opcode 80.
   */
  @Override
  public String glGetActiveUniform(int program, int index, IntBuffer size, IntBuffer type) {
    mChannel.write((byte)(80));
    mChannel.write(program);
    mChannel.write(index);
    mChannel.write(size);
    mChannel.write(type);

    // The reply order is the same as in glGetActiveAttrib: the string first, then size and type.
    final String returnValue = mChannel.readString();
    mChannel.read(size);
    mChannel.read(type);
    return returnValue;
  }

  /**
   * Because of the cast below, a count that is not an IntBuffer throws ClassCastException. By that
   * point the whole request has already been written to the channel.
   */
  @Override
  public void glGetAttachedShaders(int program, int maxcount, Buffer count, IntBuffer shaders) {
    mChannel.write((byte)(81));
    mChannel.write(program);
    mChannel.write(maxcount);
    mChannel.write(count);
    mChannel.write(shaders);
    // count is an IntBuffer, as the libGDX backends take it.
    mChannel.read((IntBuffer)count);
    mChannel.read(shaders);
  }

  /**
   * The attribute name goes out as a String, and the location is the int read back.
   */
  @Override
  public int glGetAttribLocation(int program, String name) {
    mChannel.write((byte)(82));
    mChannel.write(program);
    mChannel.write(name);

    return mChannel.readInt();
  }

  /**
   * params is typed only as Buffer, so both the write and the read use the general Buffer
   * overloads.
   */
  @Override
  public void glGetBooleanv(int pname, Buffer params) {
    mChannel.write((byte)(83));
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetBufferParameteriv(int target, int pname, IntBuffer params) {
    mChannel.write((byte)(84));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  /**
   * The FloatBuffer overloads of write and read are chosen here by static type.
   */
  @Override
  public void glGetFloatv(int pname, FloatBuffer params) {
    mChannel.write((byte)(85));
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, IntBuffer params) {
    mChannel.write((byte)(86));
    mChannel.write(target);
    mChannel.write(attachment);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetProgramiv(int program, int pname, IntBuffer params) {
    mChannel.write((byte)(87));
    mChannel.write(program);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  /**
   * Only the program id is sent, and the log is the string read back.
   */
  @Override
  public String glGetProgramInfoLog(int program) {
    mChannel.write((byte)(88));
    mChannel.write(program);

    return mChannel.readString();
  }

  @Override
  public void glGetRenderbufferParameteriv(int target, int pname, IntBuffer params) {
    mChannel.write((byte)(89));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetShaderiv(int shader, int pname, IntBuffer params) {
    mChannel.write((byte)(90));
    mChannel.write(shader);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public String glGetShaderInfoLog(int shader) {
    mChannel.write((byte)(91));
    mChannel.write(shader);

    return mChannel.readString();
  }

  /**
   * Both output buffers are written, then read back in the same order: range first, then
   * precision.
   */
  @Override
  public void glGetShaderPrecisionFormat(int shadertype, int precisiontype, IntBuffer range, IntBuffer precision) {
    mChannel.write((byte)(92));
    mChannel.write(shadertype);
    mChannel.write(precisiontype);
    mChannel.write(range);
    mChannel.write(precision);
    mChannel.read(range);
    mChannel.read(precision);
  }

  @Override
  public void glGetTexParameterfv(int target, int pname, FloatBuffer params) {
    mChannel.write((byte)(93));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetTexParameteriv(int target, int pname, IntBuffer params) {
    mChannel.write((byte)(94));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetUniformfv(int program, int location, FloatBuffer params) {
    mChannel.write((byte)(95));
    mChannel.write(program);
    mChannel.write(location);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetUniformiv(int program, int location, IntBuffer params) {
    mChannel.write((byte)(96));
    mChannel.write(program);
    mChannel.write(location);
    mChannel.write(params);
    mChannel.read(params);
  }

  /**
   * The uniform location comes from the receiver, so it only has meaning in later calls sent back
   * through this channel.
   */
  @Override
  public int glGetUniformLocation(int program, String name) {
    mChannel.write((byte)(97));
    mChannel.write(program);
    mChannel.write(name);

    return mChannel.readInt();
  }

  @Override
  public void glGetVertexAttribfv(int index, int pname, FloatBuffer params) {
    mChannel.write((byte)(98));
    mChannel.write(index);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  @Override
  public void glGetVertexAttribiv(int index, int pname, IntBuffer params) {
    mChannel.write((byte)(99));
    mChannel.write(index);
    mChannel.write(pname);
    mChannel.write(params);
    mChannel.read(params);
  }

  /**
   * pointer is a plain Buffer here, so the general Buffer read overload fills it.
   */
  @Override
  public void glGetVertexAttribPointerv(int index, int pname, Buffer pointer) {
    mChannel.write((byte)(100));
    mChannel.write(index);
    mChannel.write(pname);
    mChannel.write(pointer);
    mChannel.read(pointer);
  }

  /**
   * readBoolean supplies the result. The seven glIs calls use opcodes 101 to 107, and each sends
   * one id and reads back one boolean.
   */
  @Override
  public boolean glIsBuffer(int buffer) {
    mChannel.write((byte)(101));
    mChannel.write(buffer);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsEnabled(int cap) {
    mChannel.write((byte)(102));
    mChannel.write(cap);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsFramebuffer(int framebuffer) {
    mChannel.write((byte)(103));
    mChannel.write(framebuffer);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsProgram(int program) {
    mChannel.write((byte)(104));
    mChannel.write(program);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsRenderbuffer(int renderbuffer) {
    mChannel.write((byte)(105));
    mChannel.write(renderbuffer);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsShader(int shader) {
    mChannel.write((byte)(106));
    mChannel.write(shader);

    return mChannel.readBoolean();
  }

  @Override
  public boolean glIsTexture(int texture) {
    mChannel.write((byte)(107));
    mChannel.write(texture);

    return mChannel.readBoolean();
  }

  @Override
  public void glLinkProgram(int program) {
    mChannel.write((byte)(108));
    mChannel.write(program);
  }

  /**
   * Sends only the opcode. No argument or reply follows.
   */
  @Override
  public void glReleaseShaderCompiler() {
    mChannel.write((byte)(109));
  }

  @Override
  public void glRenderbufferStorage(int target, int internalformat, int width, int height) {
    mChannel.write((byte)(110));
    mChannel.write(target);
    mChannel.write(internalformat);
    mChannel.write(width);
    mChannel.write(height);
  }

  /**
   * The float value is followed by a boolean through the boolean overload.
   */
  @Override
  public void glSampleCoverage(float value, boolean invert) {
    mChannel.write((byte)(111));
    mChannel.write(value);
    mChannel.write(invert);
  }

  /**
   * Two buffers are sent, each followed by an int: first n and the shader ids, then binaryformat,
   * the binary data and length.
   */
  @Override
  public void glShaderBinary(int n, IntBuffer shaders, int binaryformat, Buffer binary, int length) {
    mChannel.write((byte)(112));
    mChannel.write(n);
    mChannel.write(shaders);
    mChannel.write(binaryformat);
    mChannel.write(binary);
    mChannel.write(length);
  }

  /**
   * The shader source travels as a single String after the shader id.
   */
  @Override
  public void glShaderSource(int shader, String string) {
    mChannel.write((byte)(113));
    mChannel.write(shader);
    mChannel.write(string);
  }

  @Override
  public void glStencilFuncSeparate(int face, int func, int ref, int mask) {
    mChannel.write((byte)(114));
    mChannel.write(face);
    mChannel.write(func);
    mChannel.write(ref);
    mChannel.write(mask);
  }

  @Override
  public void glStencilMaskSeparate(int face, int mask) {
    mChannel.write((byte)(115));
    mChannel.write(face);
    mChannel.write(mask);
  }

  @Override
  public void glStencilOpSeparate(int face, int fail, int zfail, int zpass) {
    mChannel.write((byte)(116));
    mChannel.write(face);
    mChannel.write(fail);
    mChannel.write(zfail);
    mChannel.write(zpass);
  }

  /**
   * params is input only here, so it is written and never read back, unlike the glGet calls with
   * the same parameter shape.
   */
  @Override
  public void glTexParameterfv(int target, int pname, FloatBuffer params) {
    mChannel.write((byte)(117));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
  }

  @Override
  public void glTexParameteri(int target, int pname, int param) {
    mChannel.write((byte)(118));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(param);
  }

  @Override
  public void glTexParameteriv(int target, int pname, IntBuffer params) {
    mChannel.write((byte)(119));
    mChannel.write(target);
    mChannel.write(pname);
    mChannel.write(params);
  }

  @Override
  public void glUniform1f(int location, float x) {
    mChannel.write((byte)(120));
    mChannel.write(location);
    mChannel.write(x);
  }

  @Override
  public void glUniform1fv(int location, int count, FloatBuffer v) {
    mChannel.write((byte)(121));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  /**
   * The array and the offset are sent as separate values, and the offset is not applied here.
   * Every array-plus-offset overload below follows this pattern and leaves the offset to the
   * receiver.
   */
  @Override
  public void glUniform1fv(int location, int count, float[] v, int offset) {
    mChannel.write((byte)(122));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  @Override
  public void glUniform1i(int location, int x) {
    mChannel.write((byte)(123));
    mChannel.write(location);
    mChannel.write(x);
  }

  @Override
  public void glUniform1iv(int location, int count, IntBuffer v) {
    mChannel.write((byte)(124));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform1iv(int location, int count, int[] v, int offset) {
    mChannel.write((byte)(125));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  /**
   * The two floats follow the location in x, y order.
   */
  @Override
  public void glUniform2f(int location, float x, float y) {
    mChannel.write((byte)(126));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
  }

  @Override
  public void glUniform2fv(int location, int count, FloatBuffer v) {
    mChannel.write((byte)(127));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  /**
   * Code 128 wraps to -128 when cast to byte. From here on every opcode is negative, and its
   * unsigned value equals 256 plus the literal.
   */
  @Override
  public void glUniform2fv(int location, int count, float[] v, int offset) {
    mChannel.write((byte)(-128));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  @Override
  public void glUniform2i(int location, int x, int y) {
    // -127 is code 129, the next number after glUniform2fv's array form.
    mChannel.write((byte)(-127));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
  }

  @Override
  public void glUniform2iv(int location, int count, IntBuffer v) {
    mChannel.write((byte)(-126));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform2iv(int location, int count, int[] v, int offset) {
    mChannel.write((byte)(-125));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  /**
   * Three floats follow the location, in x, y, z order.
   */
  @Override
  public void glUniform3f(int location, float x, float y, float z) {
    mChannel.write((byte)(-124));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
  }

  @Override
  public void glUniform3fv(int location, int count, FloatBuffer v) {
    mChannel.write((byte)(-123));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform3fv(int location, int count, float[] v, int offset) {
    mChannel.write((byte)(-122));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  @Override
  public void glUniform3i(int location, int x, int y, int z) {
    mChannel.write((byte)(-121));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
  }

  @Override
  public void glUniform3iv(int location, int count, IntBuffer v) {
    mChannel.write((byte)(-120));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform3iv(int location, int count, int[] v, int offset) {
    mChannel.write((byte)(-119));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  /**
   * Four floats follow the location, in x, y, z, w order.
   */
  @Override
  public void glUniform4f(int location, float x, float y, float z, float w) {
    mChannel.write((byte)(-118));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
    mChannel.write(w);
  }

  @Override
  public void glUniform4fv(int location, int count, FloatBuffer v) {
    mChannel.write((byte)(-117));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform4fv(int location, int count, float[] v, int offset) {
    mChannel.write((byte)(-116));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  @Override
  public void glUniform4i(int location, int x, int y, int z, int w) {
    mChannel.write((byte)(-115));
    mChannel.write(location);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
    mChannel.write(w);
  }

  @Override
  public void glUniform4iv(int location, int count, IntBuffer v) {
    mChannel.write((byte)(-114));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
  }

  @Override
  public void glUniform4iv(int location, int count, int[] v, int offset) {
    mChannel.write((byte)(-113));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(v);
    mChannel.write(offset);
  }

  /**
   * The transpose flag sits between count and the matrix data. The receiver must read the boolean
   * before the buffer.
   */
  @Override
  public void glUniformMatrix2fv(int location, int count, boolean transpose, FloatBuffer value) {
    mChannel.write((byte)(-112));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
  }

  /**
   * Same order as opcode -112, with the offset sent last and left unapplied, as in the uniform
   * array forms.
   */
  @Override
  public void glUniformMatrix2fv(int location, int count, boolean transpose, float[] value, int offset) {
    mChannel.write((byte)(-111));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
    mChannel.write(offset);
  }

  @Override
  public void glUniformMatrix3fv(int location, int count, boolean transpose, FloatBuffer value) {
    mChannel.write((byte)(-110));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
  }

  /**
   * The 3x3 array form, code 147.
   */
  @Override
  public void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
    mChannel.write((byte)(-109));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
    mChannel.write(offset);
  }

  @Override
  public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
    mChannel.write((byte)(-108));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
  }

  /**
   * The 4x4 array form follows the same wire layout as the 2x2 and 3x3 ones.
   */
  @Override
  public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
    mChannel.write((byte)(-107));
    mChannel.write(location);
    mChannel.write(count);
    mChannel.write(transpose);
    mChannel.write(value);
    mChannel.write(offset);
  }

  /**
   * -106 is code 150. The program id must be one the receiver returned from glCreateProgram.
   */
  @Override
  public void glUseProgram(int program) {
    mChannel.write((byte)(-106));
    mChannel.write(program);
  }

  @Override
  public void glValidateProgram(int program) {
    mChannel.write((byte)(-105));
    mChannel.write(program);
  }

  @Override
  public void glVertexAttrib1f(int indx, float x) {
    mChannel.write((byte)(-104));
    mChannel.write(indx);
    mChannel.write(x);
  }

  /**
   * The single-value vertex attribute forms send the index and then the FloatBuffer, with no
   * count. The receiver decides how many floats to take.
   */
  @Override
  public void glVertexAttrib1fv(int indx, FloatBuffer values) {
    mChannel.write((byte)(-103));
    mChannel.write(indx);
    mChannel.write(values);
  }

  @Override
  public void glVertexAttrib2f(int indx, float x, float y) {
    mChannel.write((byte)(-102));
    mChannel.write(indx);
    mChannel.write(x);
    mChannel.write(y);
  }

  @Override
  public void glVertexAttrib2fv(int indx, FloatBuffer values) {
    mChannel.write((byte)(-101));
    mChannel.write(indx);
    mChannel.write(values);
  }

  @Override
  public void glVertexAttrib3f(int indx, float x, float y, float z) {
    mChannel.write((byte)(-100));
    mChannel.write(indx);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
  }

  @Override
  public void glVertexAttrib3fv(int indx, FloatBuffer values) {
    mChannel.write((byte)(-99));
    mChannel.write(indx);
    mChannel.write(values);
  }

  @Override
  public void glVertexAttrib4f(int indx, float x, float y, float z, float w) {
    mChannel.write((byte)(-98));
    mChannel.write(indx);
    mChannel.write(x);
    mChannel.write(y);
    mChannel.write(z);
    mChannel.write(w);
  }

  @Override
  public void glVertexAttrib4fv(int indx, FloatBuffer values) {
    mChannel.write((byte)(-97));
    mChannel.write(indx);
    mChannel.write(values);
  }

  /**
   * This form sends the attribute data as a Buffer, after the five scalar arguments, under opcode
   * -96.
   */
  @Override
  public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
    mChannel.write((byte)(-96));
    mChannel.write(indx);
    mChannel.write(size);
    mChannel.write(type);
    mChannel.write(normalized);
    mChannel.write(stride);
    mChannel.write(ptr);
  }

  /**
   * The offset form sends ptr as an int under opcode -95, code 161, which is the highest code this
   * class sends.
   */
  @Override
  public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int ptr) {
    mChannel.write((byte)(-95));
    mChannel.write(indx);
    mChannel.write(size);
    mChannel.write(type);
    mChannel.write(normalized);
    mChannel.write(stride);
    mChannel.write(ptr);
  }
}
