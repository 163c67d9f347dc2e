// Stand-in for NeoForge 21.1 (host program, not rebuilt): when a key mapping is active, for telling conflicts apart.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}
