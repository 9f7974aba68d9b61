// Stand-in for the Flutter Pigeon registrar (the engine cannot be had here).
package pigeon

class PigeonRegistrar
