// Stand-in for the host's SDK: a source of class resources, used here as a type only.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
}
