package io.github.sceneview.gesture

/** The kind of edit a [NodeEditingListener] notification describes. */
enum class NodeEditingKind { Move, Rotate, Scale }
