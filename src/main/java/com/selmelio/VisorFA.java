/*
 * Opens a 300x250 window holding a canvas and an empty Path. Moving the mouse clears the canvas
 * and draws a 100x50 cyan rectangle whose top-left corner sits at the pointer; clicking clears the
 * canvas. The handlers are created as field initializers, but they read gc and canvas only when
 * events fire, which happens after start has assigned them.
 */
package com.selmelio;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.stage.Stage;

public class VisorFA extends Application {
	
	Path path;
	Canvas canvas;
	GraphicsContext gc;
	Scene scene;
	Group root;

	public static void main(String[] args) {
		launch(args);
	}
	
	@Override
	public void start(Stage primaryStage) {
		root = new Group();
		canvas = new Canvas(300, 250);
		gc = canvas.getGraphicsContext2D();
		root.getChildren().add(canvas);
		scene = new Scene(root, 300, 250, Color.LIGHTGRAY);
		
	    path = new Path();
		path.setStrokeWidth(1);
		path.setStroke(Color.BLACK);
		
		
		// Handlers sit on the scene rather than the canvas, so events anywhere in the window,
		// including outside the canvas area, trigger them.
		scene.setOnMouseClicked(mouseClick);
		scene.setOnMouseMoved(mouseMove);
		
		// The Path is added after the canvas, so it renders above it.
		root.getChildren().add(path);
		primaryStage.setScene(scene);
		primaryStage.setTitle("TEST");
		primaryStage.show();
	}
	
	EventHandler<MouseEvent> mouseMove = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent mouseEvent) {
			// Clearing first means only one rectangle is visible; without it every move would
			// leave a trail.
			gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
			
			gc.setFill(Color.CYAN);
			gc.fillRect(mouseEvent.getX(), mouseEvent.getY(), 100, 50);
			
		}
		
	};
	
EventHandler<MouseEvent> mouseClick = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent mouseEvent) {
			gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
			
		}
		
	};

}
