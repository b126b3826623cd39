package com.zenbedor.perler.ui.perler

/**
 * Internal, so the drag handlers and the geometry adjustment screen share these modes.
 */
internal enum class GeometryDragMode {
    None,
    PanImage,
    MoveGrid,
    ResizeGrid,
    MoveRect,
    Left,
    Right,
    Top,
    Bottom,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
