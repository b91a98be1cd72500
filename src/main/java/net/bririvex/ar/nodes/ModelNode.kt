package net.bririvex.ar.nodes

import com.google.ar.sceneform.Node

/**
 * Long press reports a hit only when its node is a ModelNode.
 */
class ModelNode(
        /// Minimum height of the model.
        var minHeight: Float = 0f): Node()
