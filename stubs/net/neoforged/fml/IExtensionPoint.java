// Stand-in for FML's net.neoforged.fml.IExtensionPoint: a marker for extensions registered on a ModContainer.
package net.neoforged.fml;

public interface IExtensionPoint {
}
