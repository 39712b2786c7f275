200	Menú principal
201	Jugar
202	Continuar
203	Tutorial
204	Opciones
205	Ayuda
206	Salir
207	Volumen
208	Idioma
209	Sonido
210	Activado
211	Desactivado
212	Menú del juego
213	Reiniciar
214	Volver al mapa
