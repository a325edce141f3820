/*
 * Contract for shapes exposing vertices and a vertex count, and passing vertices to a handler
 * along with a stop reference.
 */
package au.com.melmeren.model.geo

import au.com.melmeren.lang.Ref

interface IPolygonal {
    val vertices: List<Point>
    var verticesSize: Int

    fun enumerateVertices(vertexHandler: IVertexHandler)
    
    interface IVertexHandler {
        fun handleVertex(vertex: Point?, stop: Ref<Boolean>)
    }
}
