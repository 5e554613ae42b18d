/* Stand-in for a frame output (vd) that no registry serves; only an abstract member of PlatformUtils names it. */
package vd;

public interface FrameSink {
}
